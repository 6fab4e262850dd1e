/*
 * Represents a user's public profile, including follow counts and whether the current user follows
 * them. Instances come from JSON through the static factory, from a RadioUser copy, or from the
 * four-field constructor, and later RadioUser changes can be merged in with updateWithUser. Follow
 * counters are adjusted locally by the incr and decr methods, which keep them from going below
 * zero. String getters map null to an empty string.
 */
package com.torlano.radiolib.model;

import org.json.JSONObject;

public class RadioProfile extends ModelObject {
    private String uuid;
    private String name;
    private String avatar;
    private String color;
    private String gender;
    private String birthday;
    private String country;
    private String city;
    private String intro;
    private String date_first;
    private String date_last;
    private int nb_follows;
    private int nb_followers;
    private boolean following;

    public RadioProfile() {
    }

    /**
     * Every other field stays null, zero or false, so its getter returns an empty string, a zero
     * count or false.
     */
    public RadioProfile(String uuid, String name, String avatar, String color) {
        this.uuid = uuid;
        this.name = name;
        this.avatar = avatar;
        this.color = color;
    }

    /**
     * Copies only the profile fields a RadioUser carries. The first and last dates, follow counts
     * and following flag stay at their defaults until filled elsewhere.
     */
    public RadioProfile(RadioUser user) {
        this.uuid = user.getUuid();
        this.name = user.getName();
        this.avatar = user.getAvatar();
        this.color = user.getColor();
        this.gender = user.getGender();
        this.birthday = user.getBirthday();
        this.country = user.getCountry();
        this.city = user.getCity();
        this.intro = user.getIntro();
    }

    /**
     * Refreshes the same fields as the RadioUser constructor except uuid, so the profile keeps its
     * identity, its follow counts and its following flag.
     */
    public void updateWithUser(RadioUser user) {
        this.name = user.getName();
        this.avatar = user.getAvatar();
        this.color = user.getColor();
        this.gender = user.getGender();
        this.birthday = user.getBirthday();
        this.country = user.getCountry();
        this.city = user.getCity();
        this.intro = user.getIntro();
    }

    /**
     * Returns null on null input or on any exception. Missing keys give null strings, zero counts
     * and a false following flag.
     */
    public static RadioProfile fromJSONObject(JSONObject  jUser) {
        if (jUser != null) {
            try {
                RadioProfile user = new RadioProfile();
                user.uuid = jUser.optString("uuid", null);
                user.name = jUser.optString("name", null);
                user.avatar = jUser.optString("avatar", null);
                user.color = jUser.optString("color", null);
                user.gender = jUser.optString("gender", null);
                user.birthday = jUser.optString("birthday", null);
                user.country = jUser.optString("country", null);
                user.city = jUser.optString("city", null);
                user.intro = jUser.optString("intro", null);
                user.date_first = jUser.optString("date_first", null);
                user.date_last = jUser.optString("date_last", null);
                user.nb_follows = jUser.optInt("nb_follows", 0);
                user.nb_followers = jUser.optInt("nb_followers", 0);
                user.following = jUser.optBoolean("following", false);
                return user;
            } catch (Exception ex) {
            }
        }
        return null;
    }

    public String getUuid() {
        return uuid == null ? "" : uuid;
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

    public String getDate_first() {
        return date_first == null ? "" : date_first;
    }

    public String getDate_last() {
        return date_last == null ? "" : date_last;
    }

    public int getNb_follows() {
        return nb_follows;
    }

    public int getNb_followers() {return nb_followers;}

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    /**
     * Changes only the local count. The following flag is not touched here; setFollowing updates
     * it separately.
     */
    public void incrFollows() {
        nb_follows++;
    }

    /**
     * Floors at zero: calling this when the count is 0 leaves it at 0 rather than -1.
     */
    public void decrFollows() {
        if (nb_follows > 0)
            nb_follows--;
    }

    public void incrFollowers() {
        nb_followers++;
    }

    /**
     * Applies the same zero floor as decrFollows, to the follower count.
     */
    public void decrFollowers() {
        if (nb_followers > 0)
            nb_followers--;
    }
}
