/*
 * Loads the radio directory from JSON, either the raw resource named config or config.json in the
 * app cache directory, and builds a four-layer tree of continents, countries, categories and
 * channels. configFromJSONObject parses each section through the element classes' factory methods,
 * then links categories to channels by country and category code, gives a country with no
 * categories one unnamed category holding all its channels, and drops countries without channels
 * and continents without countries. Any exception while reading or parsing yields null rather than
 * a partial config. Lookups scan the flat lists linearly, and getSortedContinents orders
 * continents and their countries by localized name.
 */
package com.torlano.radiolib.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioConfig extends ModelObject {
    /**
     * Read from the "vers" key of the "app" object; getLastVersion returns "" when absent.
     */
    private String lastVersion;

    /**
     * Ad identifiers all come from the "app" object; absent keys stay null.
     */
    private String admobAppID;
    private String admobPhone1;
    private String admobPhone2;
    private String admobPhone3;
    private String admobPhone4;
    private String admobPhone5;
    private String admobTab1;
    private String admobTab2;
    private String admobTab3;
    private String admobInterstitialPhone;
    private String admobInterstitialTab;

    /**
     * Read from the "fban" key; its getter returns it unchanged, possibly null.
     */
    private String facebookPlacementID;

    // Layer 1
    private ArrayList<RadioContinent> continents = new ArrayList<>();

    // Layer 2
    private ArrayList<RadioCountry> countries = new ArrayList<>();

    // Layer 3
    private ArrayList<RadioCategory> categories = new ArrayList<>();

    // Layer 4 - Channels
    private ArrayList<RadioChannel> channels = new ArrayList<>();

    // Languages to translate Continents & Countries
    private ArrayList<RadioLanguage> languages = new ArrayList<>();

    // Modification time of the cached file (0 when read from the resources)
    private long lastModified;

    /**
     * Looks the resource up by name at runtime, so no compile-time resource id is needed.
     */
    public static RadioConfig readFromResource(Context context) {
        RadioConfig conf = null;
        try {
            // getIdentifier returns 0 when no raw resource named config exists, and the method
            // then returns null.
            int resID = context.getResources().getIdentifier("config", "raw",context.getPackageName());
            if (resID != 0) {
                InputStream is = context.getResources().openRawResource(resID);
                String json = Model.stream2String(is);
                is.close();
                if (json != null) {
                    JSONObject jsonObject = new JSONObject(json);
                    conf = configFromJSONObject(jsonObject);
                    if (conf != null) {
                        conf.lastModified = 0;
                    }
                }
            }
        } catch (Exception e) {
            // Any read or JSON error discards the result and returns null.
            conf = null;
        }
        return conf;
    }

    /**
     * A missing config.json throws FileNotFoundException, which is caught and returns null.
     */
    public static RadioConfig readFromCache(Context context) {
        RadioConfig conf = null;
        try {
            File localDir = context.getCacheDir();
            File filename = new File(localDir, "config.json");
            FileInputStream fis = new FileInputStream(filename);
            String json = Model.stream2String(fis);
            fis.close();
            if (json != null) {
                JSONObject jsonObject = new JSONObject(json);
                conf = configFromJSONObject(jsonObject);
                if (conf != null) {
                    // Records the file's modification time in milliseconds from File.lastModified.
                    conf.lastModified = filename.lastModified();
                }
            }
        } catch (Exception e) {
            conf = null;
        }
        return conf;
    }

    /**
     * Returns null when json is null or status is not "OK", and also when "status" is missing,
     * because getString throws and the catch returns null.
     */
    public static RadioConfig configFromJSONObject(final JSONObject json) {
        RadioConfig conf = null;
        try {
            if (json != null && "OK".equals(json.getString("status"))) {
                int i;
                conf = new RadioConfig();
                // Each section is optional; when absent or JSON null, the field keeps its empty
                // list from the initializer.
                if (!json.isNull("app")) {
                    JSONObject jsonObject = json.getJSONObject("app");
                    conf.lastVersion = jsonObject.optString("vers", null);
                    conf.admobAppID = jsonObject.optString("admobappid", null);
                    conf.admobPhone1 = jsonObject.optString("phone-ad1", null);
                    conf.admobPhone2 = jsonObject.optString("phone-ad2", null);
                    conf.admobPhone3 = jsonObject.optString("phone-ad3", null);
                    conf.admobPhone4 = jsonObject.optString("phone-ad4", null);
                    conf.admobPhone5 = jsonObject.optString("phone-ad5", null);
                    conf.admobTab1 = jsonObject.optString("tab-ad1", null);
                    conf.admobTab2 = jsonObject.optString("tab-ad2", null);
                    conf.admobTab3 = jsonObject.optString("tab-ad3", null);
                    conf.admobInterstitialPhone = jsonObject.optString("phone-inter", null);
                    conf.admobInterstitialTab = jsonObject.optString("tab-inter", null);
                    conf.facebookPlacementID = jsonObject.optString("fban", null);
                }
                if (!json.isNull("continents")) {
                    ArrayList<RadioContinent> contis = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONArray("continents");
                    for (i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject throws on an element that is not an object, which makes
                        // the whole config null.
                        RadioContinent rc = RadioContinent.continentFromJSONObject(jsonArray.getJSONObject(i));
                        // Elements a factory returns as null are skipped without failing the
                        // parse.
                        if (rc != null) {
                            contis.add(rc);
                        }
                    }
                    conf.continents = contis;
                }
                if (!json.isNull("countries")) {
                    ArrayList<RadioCountry> coups = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONArray("countries");
                    for (i = 0; i < jsonArray.length(); i++) {
                        RadioCountry rc = RadioCountry.countryFromJSONObject(jsonArray.getJSONObject(i));
                        if (rc != null) {
                            coups.add(rc);
                        }
                    }
                    conf.countries = coups;
                }
                if (!json.isNull("categories")) {
                    ArrayList<RadioCategory> catos = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONArray("categories");
                    for (i = 0; i < jsonArray.length(); i++) {
                        RadioCategory rc = RadioCategory.categoryFromJSONObject(jsonArray.getJSONObject(i));
                        if (rc != null) {
                            catos.add(rc);
                        }
                    }
                    conf.categories = catos;
                }
                if (!json.isNull("channels")) {
                    ArrayList<RadioChannel> chans = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONArray("channels");
                    for (i = 0; i < jsonArray.length(); i++) {
                        RadioChannel rc = RadioChannel.channelFromJSONObject(jsonArray.getJSONObject(i));
                        if (rc != null) {
                            chans.add(rc);
                        }
                    }
                    conf.channels = chans;
                }
                if (!json.isNull("languages")) {
                    ArrayList<RadioLanguage> langs = new ArrayList<>();
                    JSONArray jsonArray = json.getJSONArray("languages");
                    for (i = 0; i < jsonArray.length(); i++) {
                        RadioLanguage rp = RadioLanguage.languageFromJSONObject(jsonArray.getJSONObject(i));
                        if (rp != null) {
                            langs.add(rp);
                        }
                    }
                    conf.languages = langs;
                }

                // Links layers 2 to 4 per country; for example, country "FR" with categories "pop"
                // and "news" gets both, and each category receives the channels whose country is
                // "FR" and cat is its own code.
                for (RadioCountry cs: conf.countries) {
                    ArrayList<RadioCategory> catSta = new ArrayList<>();
                    for (RadioCategory ca: conf.categories) {
                        // A category whose country matches no country code keeps a null channel
                        // list.
                        if (ca.getCountry().equals(cs.getCode())) {
                            catSta.add(ca);
                            ArrayList<RadioChannel> stas = new ArrayList<>();
                            for (RadioChannel sta: conf.channels) {
                                if (sta.getCountry().equals(cs.getCode()) &&
                                        sta.getCatego().equals(ca.getCode())) {
                                    stas.add(sta);
                                }
                            }
                            // Replaces the category's channels on each match, so the list always
                            // comes from the current channel section.
                            ca.channels = stas;
                        }
                    }
                    // Fallback for a country without categories: if it has 12 channels, one
                    // category with all fields null, so its getters return "", holds all 12.
                    if (catSta.size() == 0) {
                        ArrayList<RadioChannel> stas = new ArrayList<>();
                        for (RadioChannel sta: conf.channels) {
                            if (sta.getCountry().equals(cs.getCode())) {
                                stas.add(sta);
                            }
                        }
                        if (stas.size() > 0) {
                            RadioCategory ca = new RadioCategory();
                            ca.channels = stas;
                            catSta.add(ca);
                        }
                    }
                    // A country with neither categories nor channels gets an empty list and is
                    // removed by the filter below.
                    cs.categories = catSta;
                }

                // Filter Countries, keeping only the ones which contain at least 1 Channel
                ArrayList<RadioCountry> resulCoups = new ArrayList<>();
                for (RadioCountry co: conf.countries) {
                    // Keeps a country only when its getChannels list is non-empty.
                    if (co.getChannels().size() >0) {
                        resulCoups.add(co);
                    }
                }
                // From here getCountryWithCode and getCountries see only the kept countries.
                conf.countries = resulCoups;

                // Filter Continents, keeping only the ones which contain at least 1 Country
                for (RadioContinent cs: conf.continents) {
                    ArrayList<RadioCountry> coups = new ArrayList<>();
                    for (RadioCountry co: conf.countries) {
                        // contains is a substring test, so a country is placed under every
                        // continent whose code occurs anywhere in its continent string.
                        if (co.getContinent().contains(cs.getCode())) {
                            coups.add(co);
                        }
                    }
                    // Continents are linked after countries are filtered, so their lists contain
                    // only countries with channels.
                    cs.countries = coups;
                }
                ArrayList<RadioContinent> resultContis = new ArrayList<>();
                for (RadioContinent rc: conf.continents) {
                    // Continents whose country list ended up empty are removed.
                    if (rc.countries.size() > 0) {
                        resultContis.add(rc);
                    }
                }
                conf.continents = resultContis;
            }
        } catch (Exception e) {
            // An exception at any step discards the partly built config and returns null.
            conf = null;
        }
        return conf;
    }

    /**
     * Banner getters turn null into "", unlike the interstitial and Facebook getters below.
     */
    public String getLastVersion() {
        return (lastVersion == null ? "" : lastVersion);
    }

    public String getAdmobAppID() {
        return (admobAppID == null ? "" : admobAppID);
    }

    public String getAdmobPublisherPhone1() {
        return (admobPhone1 == null ? "" : admobPhone1);
    }

    public String getAdmobPublisherPhone2() {
        return (admobPhone2 == null ? "" : admobPhone2);
    }

    public String getAdmobPublisherPhone3() {
        return (admobPhone3 == null ? "" : admobPhone3);
    }

    public String getAdmobPublisherPhone4() {
        return (admobPhone4 == null ? "" : admobPhone4);
    }

    public String getAdmobPublisherPhone5() {
        return (admobPhone5 == null ? "" : admobPhone5);
    }

    public String getAdmobPublisherTab1() {
        return (admobTab1 == null ? "" : admobTab1);
    }

    public String getAdmobPublisherTab2() {
        return (admobTab2 == null ? "" : admobTab2);
    }

    public String getAdmobPublisherTab3() {
        return (admobTab3 == null ? "" : admobTab3);
    }

    /**
     * Returns the raw value, which is null when "phone-inter" was absent.
     */
    public String getAdmobInterstitialPhone() {
        return admobInterstitialPhone;
    }

    public String getAdmobInterstitialTab() {
        return admobInterstitialTab;
    }

    public String getFacebookPlacementID() {
        return facebookPlacementID;
    }

    /**
     * Returns the full, unfiltered channel list, including channels of countries that were
     * dropped.
     */
    public ArrayList<RadioChannel> getChannels() {
        return channels;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Linear search that returns the first channel with the id, or null when none matches.
     */
    public RadioChannel getChannelById(int channelId) {
        RadioChannel sta = null;
        if (channels != null) {
            for (RadioChannel rc: channels) {
                if (rc.getId() == channelId) {
                    sta = rc;
                    break;
                }
            }
        }
        return sta;
    }

    /**
     * A null or empty code returns null without searching.
     */
    public RadioContinent getContinentWithCode(final String code) {
        RadioContinent conti = null;
        if (continents != null && code != null && code.length() > 0) {
            int length = continents.size();
            int i = 0;
            while (i < length) {
                conti = continents.get(i);
                if (conti.getCode().equals(code)) {
                    break;
                }
                // Reset after each mismatch so that finishing the loop without a match returns
                // null.
                conti = null;
                i++;
            }
        }
        return conti;
    }

    /**
     * Searches only the filtered countries, so a country without channels is not found.
     */
    public RadioCountry getCountryWithCode(final String code) {
        RadioCountry country = null;
        if (countries != null && code != null && code.length() > 0) {
            int length = countries.size();
            int i = 0;
            while (i < length) {
                country = countries.get(i);
                if (country.getCode().equals(code)) {
                    break;
                }
                country = null;
                i++;
            }
        }
        return country;
    }

    public ArrayList<RadioContinent> getContinents() {
        return continents;
    }

    public ArrayList<RadioCountry> getCountries() {
        return countries;
    }

    /**
     * Builds a new list on each call from the favorite flags set through RadioChannel.setFavorite;
     * it is empty when none are set.
     */
    public ArrayList<RadioChannel> getFavoriteChannels() {
        ArrayList<RadioChannel> favsta = new ArrayList<>();
        if (channels != null) {
            for (RadioChannel sta: channels) {
                if (sta.isFavorite()) {
                    favsta.add(sta);
                }
            }
        }
        return favsta;
    }

    /**
     * Uses the code as both keys, giving a language's name in itself: "fr" looks for an entry with
     * code "fr" and lang "fr".
     */
    public String getNameOfLanguage(String langCode) {
        return getNameOfLanguage(langCode,langCode);
    }

    /**
     * Returns the first entry matching both code and lang, or null when none matches or an
     * argument is null.
     */
    public String getNameOfLanguage(String langCode, String langLang) {
        String name = null;
        if (languages != null && langCode != null && langLang != null) {
            for (RadioLanguage rp: languages) {
                if (langCode.equals(rp.getCode()) && langLang.equals(rp.getLang())) {
                    name = rp.getName();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Sorts a copy of the continent list, so continents keeps its order, but each continent's
     * country list is sorted in place and stays sorted.
     */
    public ArrayList<RadioContinent> getSortedContinents() {
        ArrayList<RadioContinent> sortedContinents = null;
        if (continents != null) {
            sortedContinents = new ArrayList<>(continents);
            Collections.sort(sortedContinents, new Comparator<RadioContinent>() {
                @Override
                public int compare(RadioContinent o1, RadioContinent o2) {
                    // Compares localized names ignoring case, so the order depends on the current
                    // language of the shared Model.
                    return (o1.getLocalName().compareToIgnoreCase(o2.getLocalName()));
                }
            });
            for (RadioContinent rc: sortedContinents) {
                if (rc.getCountries() != null) {
                    Collections.sort(rc.getCountries(), new Comparator<RadioCountry>() {
                        @Override
                        public int compare(RadioCountry o1, RadioCountry o2) {
                            return (o1.getLocalName().compareToIgnoreCase(o2.getLocalName()));
                        }
                    });
                }
            }
        }
        return sortedContinents;
    }

}
