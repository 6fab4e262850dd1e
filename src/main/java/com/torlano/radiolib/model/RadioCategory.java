/*
 * Holds one radio category read from JSON, with a default, French and Arabic name and the country
 * code it belongs to. Its getters turn missing fields into empty strings, and getLocalName picks a
 * name from the language flags of the shared Model instance. The channel list is not read from
 * JSON; RadioConfig fills it in the same package after all sections are parsed.
 */
package com.torlano.radiolib.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class RadioCategory extends ModelObject{
    private String country;
    private String code;
    private String name;
    private String name_fr;
    private String name_ar;
    /**
     * Stays null until RadioConfig.configFromJSONObject links channels by country and category
     * code.
     */
    protected ArrayList<RadioChannel> channels;

    /**
     * A null json returns null; absent keys become null fields through optString's null default.
     */
    public static RadioCategory categoryFromJSONObject(final JSONObject json) {
        if (json != null) {
            try {
                RadioCategory cat = new RadioCategory();
                cat.country = json.optString("country", null);
                cat.code = json.optString("code", null);
                cat.name = json.optString("name", null);
                cat.name_fr = json.optString("name_fr", null);
                cat.name_ar = json.optString("name_ar", null);
                return cat;
            } catch (Exception e) {

            }
        }
        return null;
    }

    public String getCountry() {
        return (country == null ? "" : country);
    }

    public String getCode() {
        return (code == null ? "" : code);
    }

    public String getName() {
        return (name == null ? "" : name);
    }

    public String getNameFr() {
        return (name_fr == null ? "" : name_fr);
    }

    public String getNameAr() {
        return (name_ar == null ? "" : name_ar);
    }

    public String getLocalName() {
        // French is tried before Arabic, and an empty localized name falls back to the default
        // name, so a French user with name_fr "" sees name.
        if (Model.getInstance().isFrench() && name_fr != null && name_fr.length() > 0) return name_fr;
        if (Model.getInstance().isArabic() && name_ar != null && name_ar.length() > 0) return name_ar;
        return getName();
    }

    public ArrayList<RadioChannel> getChannels() {
        return channels;
    };
}
