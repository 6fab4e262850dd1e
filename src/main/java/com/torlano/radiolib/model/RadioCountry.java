package com.torlano.radiolib.model;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Country entry with its localized names, continent code and optional news channel data;
 * categories are filled elsewhere.
 */
public class RadioCountry extends ModelObject {

    private String code;
    private String name;
    private String name_fr;
    private String name_ar;
    private String continent;
    private boolean nouveau;
    private String news_lang;
    private String news_play;
    private String news_scheme;
    private String news_name;
    private String news_name_fr;
    private String news_name_ar;
    private String news_icon;
    protected ArrayList<RadioCategory> categories;

    /**
     * Static country creator from JSON object
     */
    public static RadioCountry countryFromJSONObject(JSONObject json) {
        RadioCountry object = null;
        try {
            if (json != null) {
                object = new RadioCountry();
                object.code = json.optString("code", null);
                object.name = json.optString("name", null);
                object.name_fr = json.optString("name_fr", null);
                object.name_ar = json.optString("name_ar", null);
                object.continent = json.optString("continent", null);
                // The flag is sent as a number; any nonzero value counts as true, and a missing
                // key as false.
                object.nouveau = json.optInt("nouv", 0) != 0;
                object.news_lang = json.optString("news_lang", null);
                object.news_play = json.optString("news_play", null);
                object.news_scheme = json.optString("news_scheme", null);
                object.news_name = json.optString("news_name", null);
                object.news_name_fr = json.optString("news_name_fr", null);
                object.news_name_ar = json.optString("news_name_ar", null);
                object.news_icon = json.optString("news_icon", null);
            }
        } catch (Exception ex) {
            // Any failure returns null, never a partial country.
            object = null;
        }
        return object;
    }

    /* ***************************************************************************************
     GETTERS
     *******************************************************************************************/

    /**
     * Get the country code
     *
     * @return String : the country code
     */
    public String getCode() {return code!=null ? code : "";}
    /**
     * Get the country name
     *
     * @return String : the country name
     */
    public String getName() {return name!=null ? name : "";}
    /**
     * Get the country name in French
     *
     * @return String : the country name in French
     */
    public String getNameFr() {return name_fr!=null ? name_fr : "";}
    /**
     * Get the country name in Arabic
     *
     * @return String : the country name in Arabic
     */
    public String getNameAr() {return name_ar!=null ? name_ar : "";}

    /**
     * Get the country local name (according to user language!)
     *
     * @return String : the country name in user language
     */
    public String getLocalName() {
        // Same fallback order as for continents: French, then Arabic, then the default name,
        // skipping empty translations.
        if (Model.getInstance().isFrench() && name_fr != null && name_fr.length()>0) {
            return name_fr;
        }
        if (Model.getInstance().isArabic() && name_ar != null && name_ar.length()>0) {
            return name_ar;
        }
        return getName();
    }

    /**
     * Get the continent code
     *
     * @return String : the country continent code
     */
    public String getContinent() {return continent!=null ? continent : "";}
    /**
     * Get "nouveau" value
     *
     * @return boolean : the country "nouveau" value
     */
    public boolean isNouveau() {return nouveau;}
    /**
     * Get the news languages for the country
     *
     * @return String : the languages for the news
     */
    public String getNewsLang() {return news_lang!=null ? news_lang : "";}
    /**
     * Get the news live link for the country
     *
     * @return String : the live link for the news
     */
    public String getNewsPlay() {return news_play!=null ? news_play : "";}
    /**
     * Get the news live link scheme for the country
     *
     * @return String : the scheme for the news
     */
    public String getNewsScheme() {return news_scheme!=null ? news_scheme : "";}
    /**
     * Get the news channel name for the country
     *
     * @return String : the news name
     */
    public String getNewsName() {return news_name!=null ? news_name : "";}
    /**
     * Get the news channel name in French for the country
     *
     * @return String : the news name in French
     */
    public String getNewsNameFr() {return news_name_fr!=null ? news_name_fr : "";}
    /**
     * Get the news channel name in Arabic for the country
     *
     * @return String : the news name in Arabic
     */
    public String getNewsNameAr() {return news_name_ar!=null ? news_name_ar : "";}
    /**
     * Get the news channel icon for the country
     *
     * @return String : the news icon
     */
    public String getNewsIcon() {return news_icon!=null ? news_icon : "";}

    /**
     * Get the category list
     * @return ArrayList<RadioCategory> : the categories of the country
     */
    public ArrayList<RadioCategory> getCategories() {return categories;}

    /**
     * Get the channel list
     * @return ArrayList<RadioChannel> : all the channels of the country
     */
    public ArrayList<RadioChannel> getChannels() {
        // A new list is built on each call, so changes to it do not touch the categories.
        ArrayList<RadioChannel> channels = new ArrayList<>();
        // With no categories loaded this returns an empty list, not null.
        if (this.categories != null) {
            for (RadioCategory category : categories) {
                // Channels keep category order; a channel in two categories appears twice.
                channels.addAll(category.getChannels());
            }
        }
        return channels;
    }

    /**
     * Get the news channel languages for the country
     * @return ArrayList<String> : all the languages of the country
     */
    public ArrayList<String> getNewsLanguages() {
        ArrayList<String> languages = new ArrayList<>();
        // "fr,ar" gives ["fr", "ar"]; spaces are kept, and "" gives one empty string. A country
        // without news_lang has no language.
        String[] langCodes = news_lang != null ? news_lang.split(",") : new String[0];
        languages.addAll(Arrays.asList(langCodes));
        return languages;
    }
}
