package com.torlano.radiolib.model;

import org.json.JSONObject;

/**
 * Chat message from the server; unlike the other models, its string getters may return null.
 */
public class RadioMessage extends ModelObject {

    private int id;
    private long time;
    private String uuid;
    private String name;
    private String avatar;
    private String color;
    private String text;

    /**
     * Constructors
     */
    public RadioMessage() {
        super();
    }

    public RadioMessage(int id, long time, String uuid, String name, String avatar, String color, String text) {
        super();
        this.id = id;
        this.time = time;
        this.uuid = uuid;
        this.name = name;
        this.avatar = avatar;
        this.color = color;
        this.text = text;
    }

    /**
     * Static message creator from JSON object
     */
    public static RadioMessage messageFromJSONObject(JSONObject json) {
        RadioMessage object = null;
        try {
            if (json != null) {
                object = new RadioMessage();
                // Missing numeric keys default to 0.
                object.id = json.optInt("id", 0);
                // The time is read as a long because it may exceed the int range; its unit is
                // whatever the server sends.
                object.time = json.optLong("time", 0);
                // Absent string keys stay null, and the getters do not replace them with "".
                object.uuid = json.optString("uuid", null);
                object.name = json.optString("name", null);
                object.avatar = json.optString("avatar", null);
                object.color = json.optString("color", null);
                object.text = json.optString("text", null);
            }
        } catch (Exception ex) {
            // Any failure returns null, never a partial message.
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
     * @return int : the message id
     */
    public int getId() {return id;}
    /**
     * Get the time
     *
     * @return long : the message time
     */
    public long getTime() {return time;}
    /**
     * Get the uuid
     *
     * @return String : the message uuid
     */
    public String getUuid() {return uuid;}
    /**
     * Get the name
     *
     * @return String : the message name
     */
    public String getName() {return name;}
    /**
     * Get the avatar
     *
     * @return String : the message avatar
     */
    public String getAvatar() {return avatar;}
    /**
     * Get the color
     *
     * @return String : the message color
     */
    public String getColor() {return color;}
    /**
     * Get the text
     *
     * @return String : the message text
     */
    public String getText() {return text;}
}
