/*
 * Holds one post parsed from a JSON object and exposes read-only getters. The static factory is
 * the only code that sets fields, and string getters return an empty string in place of null, so
 * callers never need a null check on text.
 */
package com.torlano.radiolib.model;

import org.json.JSONObject;

public class RadioPost extends ModelObject {
    private int id;
    private String editor;
    private String channel;
    private String name;
    private String date;
    private String title;
    private String img;
    private String link;
    private int width, height;

    /**
     * Returns null for a null input or if any read throws. Absent string keys leave the field
     * null, and absent numeric keys leave zero.
     */
    public static RadioPost postFromJSONObject(JSONObject  jPost) {
        if (jPost != null) {
            try {
                RadioPost post = new RadioPost();
                post.id = jPost.optInt("id", 0);
                post.editor = jPost.optString("editor", null);
                post.channel = jPost.optString("channel", null);
                post.name = jPost.optString("name", null);
                post.date = jPost.optString("date", null);
                post.title = jPost.optString("title", null);
                post.img = jPost.optString("img", null);
                post.link = jPost.optString("link", null);
                // Dimensions come from the short keys w and h, not width and height.
                post.width = jPost.optInt("w", 0);
                post.height = jPost.optInt("h", 0);
                return post;
            } catch (Exception ex) {
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    /**
     * Every string getter below repeats this null-to-empty pattern.
     */
    public String getEditor() {
        return editor == null ? "" : editor;
    }

    public String getChannel() {
        return channel == null ? "" : channel;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getDate() {
        return date == null ? "" : date;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getImg() {
        return img == null ? "" : img;
    }

    public String getLink() {
        return link == null ? "" : link;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
