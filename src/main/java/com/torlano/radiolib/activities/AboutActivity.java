/*
 * Shows the about screen. onCreate sizes the layout for tablet, phone or watch and writes the app
 * version, the click handlers open links taken from string resources through myStartActivity, and
 * finish plays an exit animation that matches the device type.
 */
package com.torlano.radiolib.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlano.radiolib.R;

public class AboutActivity extends ParentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (onTablet) {
            // Tablets get a fixed square of 500 density-independent units, so at a screen density
            // of 2.0 the content is 1000 by 1000 pixels.
            ViewGroup.LayoutParams layout=new ViewGroup.LayoutParams((int)(500f*getScreenDensity()), (int)(500f*getScreenDensity()));
            setContentView(getLayoutInflater().inflate(R.layout.activity_about,null),layout);
        }
        else {
            setContentView(R.layout.activity_about);
        }

        // Watches hide the link row and shrink the logo to 80 units square by changing the logo's
        // existing layout params in place.
        if (onWatch) {
            findViewById(R.id.about_links).setVisibility(View.GONE);
            ViewGroup.LayoutParams layout=findViewById(R.id.about_logo).getLayoutParams();
            layout.width=layout.height=(int)(80f*getScreenDensity());

        }

        // Version
        TextView version_texte=(TextView)findViewById(R.id.version);
        // The label is the version string resource, a space, then the model's app version.
        version_texte.setText(getString(R.string.version)+" "+ model.getAppVersion());

    }


    /**
     * Each link handler builds a VIEW intent from one URL resource, so changing a target only
     * means editing that string.
     */
    public void onClickWeb(View v) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_web)));
        myStartActivity(browser);
    }

    public void onClickEmail(View v) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_email)));
        myStartActivity(browser);
    }

    public void onClickFacebook(View v) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_facebook)));
        myStartActivity(browser);
    }

    public void onClickTwitter(View v) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_twitter)));
        myStartActivity(browser);
    }

    public void onClickGoogle(View v) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_google)));
        myStartActivity(browser);
    }

    public void closeActivity(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set right after super.finish so it replaces the default close
        // animation: tablets zoom toward the center, other devices scale closed.
        if (onTablet) {
            overridePendingTransition(0,R.anim.zoom_to_center);
        }
        else {
            overridePendingTransition(0, R.anim.activity_scale_close);
        }
    }

}
