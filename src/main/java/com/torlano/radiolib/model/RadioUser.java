/*
 * Holds the signed-in user's account: profile fields plus email, an action code and a token. It
 * can be built from an API response, which supplies only profile fields, or from a stored JSON
 * object, which also carries email, action and token. getJSONObject writes that fuller form, so an
 * object can be saved and read back by userFromJSONObject. String getters return an empty string
 * in place of null.
 */
package com.torlano.radiolib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioUser extends ModelObject {
    private String uuid;
    private String name;
    private String avatar;
    private String color;
    private String gender;
    private String birthday;
    private String country;
    private String city;
    private String intro;
    private String email;
    private char action;
    private String token;

    public RadioUser() {
    }

    public RadioUser(String uuid, String name, String avatar, String color) {
        this.uuid = uuid;
        this.name = name;
        this.avatar = avatar;
        this.color = color;
    }

    /**
     * Reads only the nine profile fields, so email, token and action stay null or zero. Because
     * the token is null, a user built here counts as logged in whenever its uuid is non-empty.
     */
    public static RadioUser userFromAPIObject(JSONObject jUser) {
        if (jUser != null) {
            try {
                RadioUser user = new RadioUser();
                user.uuid = jUser.optString("uuid", null);
                user.name = jUser.optString("name", null);
                user.avatar = jUser.optString("avatar", null);
                user.color = jUser.optString("color", null);
                user.gender = jUser.optString("gender", null);
                user.birthday = jUser.optString("birthday", null);
                user.country = jUser.optString("country", null);
                user.city = jUser.optString("city", null);
                user.intro = jUser.optString("intro", null);
                return user;
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Returns null on null input or on any exception. The action is stored as an int and cast back
     * to a char, so 65 becomes 'A' and a missing key gives the zero char.
     */
    public static RadioUser userFromJSONObject(JSONObject jUser) {
        if (jUser != null) {
            try {
                RadioUser user = new RadioUser();
                user.uuid = jUser.optString("uuid", null);
                user.name = jUser.optString("name", null);
                user.avatar = jUser.optString("avatar", null);
                user.color = jUser.optString("color", null);
                user.gender = jUser.optString("gender", null);
                user.birthday = jUser.optString("birthday", null);
                user.country = jUser.optString("country", null);
                user.city = jUser.optString("city", null);
                user.intro = jUser.optString("intro", null);
                user.email = jUser.optString("email", null);
                user.action = (char)jUser.optInt("action", 0);
                user.token = jUser.optString("token", null);
                return user;
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Writes the same twelve keys that userFromJSONObject reads. org.json drops a key whose value
     * is null, so null fields are left out and are read back as null.
     */
    public JSONObject getJSONObject() {
        try {
            JSONObject jUser = new JSONObject();
            jUser.put("uuid", uuid);
            jUser.put("name", name);
            jUser.put("avatar", avatar);
            jUser.put("color", color);
            jUser.put("gender", gender);
            jUser.put("birthday", birthday);
            jUser.put("country", country);
            jUser.put("city", city);
            jUser.put("intro", intro);
            jUser.put("email", email);
            // Writes the char as its numeric code, matching the optInt read in userFromJSONObject.
            jUser.put("action", (int)action);
            jUser.put("token", token);
            return jUser;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getUuid() {
        return uuid == null ? "" : uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getGender() {
        return gender == null ? "" : gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday == null ? "" : birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getCountry() {
        return country == null ? "" : country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city == null ? "" : city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getIntro() {
        return intro == null ? "" : intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    /**
     * Logged in means a non-empty uuid and no token at all. For example, uuid a1 with a null token
     * gives true, but the same uuid with any non-null token gives false.
     */
    public boolean isLogged() {
        return uuid != null && uuid.length() > 0 && token == null;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public char getAction() {
        return action;
    }

    public void setAction(char action) {
        this.action = action;
    }

    /**
     * Returns an empty string for a null token, so callers cannot use this getter to tell the two
     * cases apart; isLogged reads the field directly.
     */
    public String getToken() {
        return token == null ? "" : token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
