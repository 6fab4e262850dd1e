package com.torlano.radiolib.model;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Continent entry with names in three languages; its country list is filled elsewhere and stays
 * null until then.
 */
public class RadioContinent extends ModelObject {

    private String code;
    private String name;
    private String name_fr;
    private String name_ar;
    protected ArrayList<RadioCountry> countries;

    /**
     * Static continent creator from JSON object
     */
    public static RadioContinent continentFromJSONObject(JSONObject json) {
        RadioContinent object = null;
        try {
            if (json != null) {
                object = new RadioContinent();
                // optString with a null fallback keeps absent keys as null, so the getters below
                // can turn them into "".
                object.code = json.optString("code", null);
                object.name = json.optString("name", null);
                object.name_fr = json.optString("name_fr", null);
                object.name_ar = json.optString("name_ar", null);
            }
        } catch (Exception ex) {
            // Any parse failure yields null rather than a half-filled continent; callers must
            // handle a null result, as for a null json.
            object = null;
        }
        return object;
    }

    /* ***************************************************************************************
     GETTERS
     *******************************************************************************************/

    /**
     * Get the continent code
     *
     * @return String : the continent code
     */
    public String getCode() {return code!=null ? code : "";}
    /**
     * Get the continent name
     *
     * @return String : the continent name
     */
    public String getName() {return name!=null ? name : "";}
    /**
     * Get the continent name in French
     *
     * @return String : the continent name in French
     */
    public String getNameFr() {return name_fr!=null ? name_fr : "";}
    /**
     * Get the continent name in Arabic
     *
     * @return String : the continent name in Arabic
     */
    public String getNameAr() {return name_ar!=null ? name_ar : "";}

    /**
     * Get the continent local name (according to user language!)
     *
     * @return String : the continent name in user language
     */
    public String getLocalName() {
        // French wins over Arabic when both flags are set; an empty translation falls through to
        // the default name.
        if (Model.getInstance().isFrench() && name_fr != null && name_fr.length()>0) {
            return name_fr;
        }
        if (Model.getInstance().isArabic() && name_ar != null && name_ar.length()>0) {
            return name_ar;
        }
        // getName never returns null, so this method always yields a string, possibly "".
        return getName();
    }

    /**
     * Get the country list
     * @return ArrayList<RadioCountry> : the countries of the continent
     */
    public ArrayList<RadioCountry> getCountries() {return countries;}
}
