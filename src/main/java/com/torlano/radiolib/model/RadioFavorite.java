/*
 * Holds a single int id for a favorite and converts it to and from JSON. favoriteFromJSONObject
 * reads the "id" key and getJSONObject writes the same key, so a favorite built from {"id": 7}
 * serializes back to {"id": 7}.
 */
package com.torlano.radiolib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioFavorite extends ModelObject {

    private int id;

    /**
     * Constructors
     */
    public RadioFavorite() {
        super();
    }

    public RadioFavorite(int id) {
        super();
        this.id = id;
    }

    /**
     * A null json gives null; a missing or non-numeric "id" falls back to 0 instead of failing, so
     * a returned favorite may carry id 0.
     */
    public static RadioFavorite favoriteFromJSONObject(JSONObject json) {
        RadioFavorite object = null;
        try {
            if (json != null) {
                object = new RadioFavorite();
                object.id = json.optInt("id", 0);
            }
        } catch (Exception ex) {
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

    /* ***************************************************************************************
     UTILITIES
     *******************************************************************************************/
    /**
     * Get favorite object as JSON object
     * @return JSONObject
     */
    public JSONObject getJSONObject() {
        // Produces {"id": id}, the shape favoriteFromJSONObject reads; if put throws JSONException
        // the caller gets null instead of a partial object.
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            return obj;
        } catch (JSONException e) {
            return null;
        }
    }
}
