package com.torlano.radiolib.model;

import org.json.JSONObject;

/**
 * Language entry read from the server: a code, a language value and a display name.
 */
public class RadioLanguage extends ModelObject {

    private String code;
    private String lang;
    private String name;

    /**
     * Static language creator from JSON object
     */
    public static RadioLanguage languageFromJSONObject(JSONObject json) {
        RadioLanguage object = null;
        try {
            if (json != null) {
                object = new RadioLanguage();
                // Absent keys stay null; the getters return "" for them.
                object.code = json.optString("code", null);
                object.lang = json.optString("lang", null);
                object.name = json.optString("name", null);
            }
        } catch (Exception ex) {
            // A failed parse returns null rather than a partial language.
            object = null;
        }
        return object;
    }

    /* ***************************************************************************************
     GETTERS
     *******************************************************************************************/

    /**
     * Get the language code
     *
     * @return String : the language code
     */
    public String getCode() {return code!=null ? code : "";}
    /**
     * Get the language language
     *
     * @return String : the language language
     */
    public String getLang() {return lang!=null ? lang : "";}
    /**
     * Get the language name
     *
     * @return String : the language name
     */
    public String getName() {return name!=null ? name : "";}
}
