package com.torlano.radiolib.model;

import org.json.JSONObject;

/**
 * Per-channel listener count as read from the server.
 */
public class RadioCount extends ModelObject {

    private int id;
    private int nbUser;
    private int lastId;

    /**
     * Constructors
     */
    public RadioCount() {
        super();
    }

    public RadioCount(int id, int nbUser, int lastId) {
        super();
        this.id = id;
        this.nbUser = nbUser;
        this.lastId = lastId;
    }

    /**
     * Static count creator from JSON object
     */
    public static RadioCount countFromJSONObject(JSONObject json) {
        RadioCount object = null;
        try {
            if (json != null) {
                object = new RadioCount();
                // Missing keys default to 0, so a zero id or count may mean the field was absent.
                object.id = json.optInt("id", 0);
                // The count arrives under the short key "nb" and the last id under "nn".
                object.nbUser = json.optInt("nb", 0);
                object.lastId = json.optInt("nn", 0);
            }
        } catch (Exception ex) {
            // A failed parse returns null instead of a partial count.
            object = null;
        }
        return object;
    }

    /* ***************************************************************************************
     GETTERS
     *******************************************************************************************/

    /**
     * Get the id
     *
     * @return int : the channel id
     */
    public int getId() {return id;}
    /**
     * Get the number of user
     *
     * @return int : the channel number of user
     */
    public int getNbUser() {return nbUser;}
    /**
     * Get the lastId
     *
     * @return int : the lastId of the count
     */
    public int getLastId() {return lastId;}
}
