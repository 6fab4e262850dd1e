/*
 * Declares getters for a numeric app id and three string identifiers.
 */
package com.torlano.radiolib.model;

public interface AppInterface {
    int getAppId();
    String getPushId();
    String getFacebookId();
    String getFlurryId();
}
