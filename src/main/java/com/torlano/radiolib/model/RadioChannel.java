/*
 * Holds one radio station read from JSON: id, country, category code, names, stream url, codec,
 * image and a new flag. The favorite flag and lastId are not taken from JSON; they start as false
 * and 0 and change only through their setters. RadioConfig groups channels under categories by
 * comparing getCountry and getCatego with category codes, and getLocalName picks the Arabic name
 * from the shared Model's language flag.
 */
package com.torlano.radiolib.model;

import org.json.JSONObject;

public class RadioChannel extends ModelObject{
    private int id;
    private String country;
    private String catego;

    private String name;
    private String name_ar;
    private String url;
    private String codec;
    private String image;
    private boolean nouveau;

    private boolean favorite;
    private int lastId;

    public static RadioChannel channelFromJSONObject(final JSONObject json) {
        if (json != null) {
            try {
                RadioChannel sta = new RadioChannel();
                // A missing or non-numeric id becomes 0, which getChannelById in RadioConfig would
                // then match for a lookup of 0.
                sta.id = json.optInt("id", 0);
                sta.country = json.optString("country", null);
                // The JSON key "cat" holds the category code that RadioConfig compares with
                // RadioCategory.getCode.
                sta.catego = json.optString("cat", null);
                sta.name = json.optString("name", null);
                sta.name_ar = json.optString("nar", null);
                sta.url = json.optString("url", null);
                sta.codec = json.optString("codec", null);
                sta.image = json.optString("img", null);
                // Any nonzero "nouv" value marks the channel as new; missing means 0 and so false.
                sta.nouveau = (json.optInt("nouv", 0) != 0);
                // Favorite and lastId are reset on every parse, so a freshly loaded config has no
                // favorites until setFavorite is called.
                sta.favorite = false;
                sta.lastId = 0;
                return sta;
            } catch (Exception e) {

            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public String getCountry() {
        return (country == null ? "" : country);
    }

    public String getCatego() {
        return (catego == null ? "" : catego);
    }

    public String getName() {
        return (name == null ? "" : name);
    }

    public String getNameAr() {
        return (name_ar == null ? "" : name_ar);
    }

    /**
     * Only an Arabic alternative exists for channels; French users get the default name.
     */
    public String getLocalName() {
        if (Model.getInstance().isArabic() && name_ar != null && name_ar.length() > 0) return name_ar;
        return getName();
    }

    public String getUrl() {
        return (url == null ? "" : url);
    }

    public String getCodec() {
        return (codec == null ? "" : codec);
    }

    public boolean isAAC() {
        // The match is exact and case-sensitive, so a codec of "AAC" makes both isAAC and isMP3
        // false.
        return (codec != null && "aac".equals(codec));
    }

    public boolean isMP3() {
        return (codec != null && "mp3".equals(codec));
    }

    public String getImage() {
        return (image == null ? "" : image);
    }

    public boolean isNouveau() {
        return nouveau;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getLastId() {
        return lastId;
    }

    public void setLastId(int lastId) {
        this.lastId = lastId;
    }
}
