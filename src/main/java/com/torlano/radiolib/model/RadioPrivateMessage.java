/*
 * Models one private chat message. instanceFromJSONObject fills every field through optString,
 * which turns absent, JSON null and empty values into null. It then clears from when it equals the
 * current user or device id, and keeps only messages with a positive id and a known other party.
 * getUuid then resolves the other party from uuid, from and to in that order. The string getters
 * return "" instead of null.
 */
package com.torlano.radiolib.model;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Private message of the chat server. from is null for my own messages; uuid is the other party.
 * Type: 1 text, 2 image, 3 audio (text holds the file name). Time in seconds.
 */
public class RadioPrivateMessage extends ModelObject {
    /**
     * Positive for every parsed message; RadioPrivateContact.getMessageWithId looks messages up by
     * it.
     */
    private int id;
    private long time;
    private String from;
    private String to;
    private String uuid;
    private String name;
    private String avatar;
    private String color;
    /**
     * A message built with the plain constructor is text until setType changes it.
     */
    private int type = 1;
    private String text;
    /**
     * Both stay 0 when the JSON lacks them.
     */
    private int width, height;
    private long duration;
    private boolean read;
    /**
     * Only filled through setImageCache; parsing never sets it.
     */
    private Bitmap imageCache;

    public RadioPrivateMessage() {
    }

    /**
     * Returns null for a null input, when parsing throws, or without an id or other party.
     */
    public static RadioPrivateMessage instanceFromJSONObject(JSONObject json) {
        if (json != null) {
            // Any exception while parsing, including one from the Model lookup, ends in the null
            // return below.
            try {
                RadioPrivateMessage m = new RadioPrivateMessage();
                // A missing id defaults to 0 and so fails the id check further down.
                m.id = json.optInt("id", 0);
                m.time = json.optLong("time", 0);
                m.from = optString(json, "from");
                m.to = optString(json, "to");
                m.uuid = optString(json, "uuid");
                m.name = optString(json, "name");
                m.avatar = optString(json, "avatar");
                m.color = optString(json, "color");
                m.type = json.optInt("type", 1);
                m.text = optString(json, "text");
                m.width = json.optInt("width", 0);
                m.height = json.optInt("height", 0);
                m.duration = json.optLong("duration", 0);
                // My own messages lose their sender, so getUuid falls back to to: with from "U1"
                // (me), to "U2" and no uuid, getUuid gives "U2".
                if (m.from != null && m.from.equals(Model.getInstance().getUserOrDeviceUUID())) {
                    m.from = null;
                }
                // The check goes through getUuid, so a message carrying only from or only to still
                // passes.
                if (m.id > 0 && m.getUuid().length() > 0) {
                    return m;
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    // Absent, JSON null and empty all give null (optString would give "null" for JSON null).
    private static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null.
        if (json.isNull(key)) {
            return null;
        }
        // optString also renders non-string values as text, so a number 5 comes back as "5".
        String s = json.optString(key, "");
        return s.length() > 0 ? s : null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * A missing uuid falls back to from, then to, and finally to "".
     */
    public String getUuid() {
        if (uuid != null) {
            return uuid;
        }
        if (from != null) {
            return from;
        }
        return to == null ? "" : to;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar == null ? "" : avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getColor() {
        return color == null ? "" : color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Bitmap getImageCache() {
        return imageCache;
    }

    public void setImageCache(Bitmap imageCache) {
        this.imageCache = imageCache;
    }

    /**
     * Kept as given: the recorder passes milliseconds and the server echoes them.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * m:ss like the recorder, from the duration in milliseconds.
     */
    public String getDurationString() {
        // The int cast drops the fraction, so 75500 ms gives 75 s and formats as "1:15".
        int totalSeconds = (int) (duration / 1000);
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Returns the previous read state.
     */
    public boolean setRead(boolean read) {
        // Returning the old state lets a caller tell whether this call changed anything.
        boolean old = this.read;
        this.read = read;
        return old;
    }
}
