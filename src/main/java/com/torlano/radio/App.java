package com.torlano.radio;

import com.torlano.radiolib.model.AppInterface;
import com.torlano.radiolib.model.G;

/**
 * Supplies the identifiers that the shared library reads through AppInterface. getAppId always
 * returns G.APP_RADIOCHAT for this app.
 */
public class App implements AppInterface {

    private static final String FLURRY_ID="YOUR_FLURRY_ID";
    private static final String PUSH_ID="YOUR_PUSH_ID";
    private static final String FB_APP_ID="YOUR_FACEBOOK_APP_ID";

    @Override
    public String getFlurryId() {
        return FLURRY_ID;
    }

    @Override
    public String getPushId() {
        return PUSH_ID;
    }

    @Override
    public String getFacebookId() {
        return FB_APP_ID;
    }

    @Override
    public int getAppId() {
        return G.APP_RADIOCHAT;
    }

}
