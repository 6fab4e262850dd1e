/*
 * Shows a radio user's profile: a header with registration month, avatar, name, gender, age, flag,
 * city and intro, above a list that switches between the accounts this profile follows and the
 * accounts following it. onCreate builds a provisional RadioProfile from saved state or intent
 * extras. It then wires the header, the two segment tabs and the follow or update button, and
 * registers broadcast receivers. onStart fetches the full profile and the list for the current
 * segment each time the screen becomes visible; each model callback returns early if the activity
 * is finishing or destroyed, then updates the cached profile or lists and redraws through
 * updateUser and the inner adapter. An optional banner ad is created in onCreate and paused,
 * resumed and destroyed with the activity.
 */
package com.torlano.radiolib.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.Model;
import com.torlano.radiolib.model.RadioProfile;
import com.torlano.radiolib.tools.ImageLoader;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ProfileActivity extends ParentActivity {
    /**
     * Extra keys shared by the launching intent, the saved instance state and the intents this
     * screen sends to profile, contact-list and message screens, so all four values travel under
     * the same names everywhere.
     */
    public static final String EXTRA_UUID   = "uuid";
    public static final String EXTRA_NAME   = "name";
    public static final String EXTRA_AVATAR = "avatar";
    public static final String EXTRA_COLOR  = "color";

    /**
     * Values of segmentValue; they select which cached list the adapter shows and which list
     * request onStart repeats.
     */
    private static final int SEGMENT_FOLLOWS    = 0;
    private static final int SEGMENT_FOLLOWERS  = 1;

    /**
     * Profile being shown; it starts as a partial profile built in onCreate and is replaced by a
     * new object on each successful fetch in onStart, so listeners read this field at click time
     * rather than capturing an earlier object.
     */
    private RadioProfile profile;
    /**
     * Last successfully loaded lists, null until their first load; a null value makes the adapter
     * show no rows and lets a failed request raise an error dialog, while a non-null one keeps the
     * old rows on later failures.
     */
    private ArrayList<RadioProfile> follows;
    private ArrayList<RadioProfile> followers;

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy; the null checks in onCreate
     * keep each one from being registered twice.
     */
    private BroadcastReceiver userUpdatedReceiver;
    private BroadcastReceiver closeActivityReceiver;

    /**
     * Current tab; set to SEGMENT_FOLLOWS during creation and changed only by the two segment
     * click listeners.
     */
    private int segmentValue;

    private ListView listView;
    private TextView segment_follows;
    private TextView segment_followers;
    private TextView profile_date;
    private ImageView profile_avatar;
    private TextView profile_name;
    private ImageView profile_gender;
    private TextView profile_age;
    private ImageView profile_country;
    private TextView profile_city;
    private TextView profile_intro;
    /**
     * Follow, unfollow or update button; onStart sets its final text once the full profile
     * arrives.
     */
    TextView profile_button;

    /**
     * Set after the first successful profile fetch; from then on a failed refresh keeps the shown
     * data instead of showing the error dialog that closes the screen.
     */
    private boolean didGetProfileOnce = false;

    /**
     * Created lazily by getView the first time a row's avatar has no bundled resource, then reused
     * for all later rows.
     */
    private ImageLoader imageLoader;

    /**
     * Stays null unless requestAdMob found a non-empty ad unit id.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String uuid;
        String name;
        String avatar;
        String color;

        // State saved by onSaveInstanceState takes priority over the intent extras, so a recreated
        // activity keeps the profile it was showing.
        if (savedInstanceState != null) {
            uuid    = savedInstanceState.getString(EXTRA_UUID, null);
            name    = savedInstanceState.getString(EXTRA_NAME, null);
            avatar  = savedInstanceState.getString(EXTRA_AVATAR, null);
            color   = savedInstanceState.getString(EXTRA_COLOR, null);
        }
        else {
            uuid    = getIntent().getStringExtra(EXTRA_UUID);
            name    = getIntent().getStringExtra(EXTRA_NAME);
            avatar  = getIntent().getStringExtra(EXTRA_AVATAR);
            color   = getIntent().getStringExtra(EXTRA_COLOR);
        }

        // Without a uuid nothing can be fetched, so the screen closes immediately.
        if (uuid == null) { finish(); return; }

        // For the signed-in user's own uuid the profile is copied from model.user, which carries
        // more than the four extras; any other uuid starts with only uuid, name, avatar and color
        // until onStart fetches the rest.
        if (uuid != null && model.user != null && uuid.equals(model.user.getUuid())) {
            profile = new RadioProfile(model.user);
        }
        else {
            profile = new RadioProfile(uuid, name, avatar, color);
        }

        if (onTablet) {
            // On tablets the content gets a fixed square of 500 units scaled by getScreenDensity,
            // e.g. 1000 by 1000 pixels at a density of 2.0.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (500f * getScreenDensity()), (int) (500f * getScreenDensity()));

            View view = getLayoutInflater().inflate(R.layout.activity_profile, null);
            setContentView(view, params);
        }
        else {
            setContentView(R.layout.activity_profile);
        }

        TextView title = (TextView) findViewById(R.id.profile_title);
        // The title marks the signed-in user's own profile; the private-message button below uses
        // the opposite uuid test, so it appears only on other users' profiles and only when signed
        // in.
        if (model.user != null && model.user.isLogged() && model.user.getUuid().equals(profile.getUuid())) {
            title.setText(R.string.title_my_profile);
        }
        else {
            title.setText(R.string.title_profile);
        }

        ImageView btn_private = (ImageView) findViewById(R.id.btn_private);
        if (model.user != null && model.user.isLogged() && !model.user.getUuid().equals(profile.getUuid())) {
            btn_private.setVisibility(View.VISIBLE);
        }
        else {
            btn_private.setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.profile_list_view);
        View viewHeader = getLayoutInflater().inflate(R.layout.header_profile, null);
        // The header scrolls with the list and is added as not selectable. Because a header exists
        // when setAdapter runs, ListView wraps the adapter in a HeaderViewListAdapter, which is
        // why every later access goes through getWrappedAdapter.
        listView.addHeaderView(viewHeader, null, false);

        // follows is still null here, so the list starts with no rows.
        listView.setAdapter(new ListProfileAdapter(this, follows));

        // The adapter doubles as the item click listener so it can map list positions to its own
        // rows.
        listView.setOnItemClickListener((ListProfileAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter());

        profile_date        = (TextView) viewHeader.findViewById(R.id.profile_date);
        profile_avatar      = (ImageView) viewHeader.findViewById(R.id.profile_avatar);
        profile_name        = (TextView) viewHeader.findViewById(R.id.profile_name);
        profile_gender      = (ImageView) viewHeader.findViewById(R.id.profile_gender);
        profile_age         = (TextView) viewHeader.findViewById(R.id.profile_age);
        profile_country     = (ImageView) viewHeader.findViewById(R.id.profile_country);
        profile_city        = (TextView) viewHeader.findViewById(R.id.profile_city);
        profile_intro       = (TextView) viewHeader.findViewById(R.id.profile_intro);

        profile_button = (TextView) findViewById(R.id.profile_button);
        // The button and its listener exist only for a signed-in user. On the own profile it reads
        // as an update button; on other profiles it stays invisible until onStart's fetch knows
        // whether the user already follows this profile.
        if (model.user != null && model.user.isLogged()) {
            if (model.user != null && profile.getUuid().equals(model.user.getUuid())) {
                profile_button.setText(R.string.button_update);
                profile_button.setVisibility(View.VISIBLE);
            }
            else {
                profile_button.setVisibility(View.INVISIBLE);
            }

            profile_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Decided at click time: the own profile opens the editor, any other profile
                    // toggles following.
                    if (profile.getUuid().equals(model.user.getUuid())) {
                        Intent intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
                        startActivity(intent);
                        if (onTablet)
                            overridePendingTransition(R.anim.zoom_from_center, R.anim.activity_no_mouve);
                        else
                            overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                    }
                    else {
                        // Unfollowing asks for confirmation first; following in the else branch
                        // happens without a dialog.
                        if (profile.isFollowing()) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileActivity.this);
                            dialog.setTitle(getString(R.string.unfollow_alert_title));
                            dialog.setMessage(getString(R.string.unfollow_alert_message));
                            dialog.setCancelable(true);

                            dialog.setPositiveButton(R.string.unfollow_alert_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    model.apiUnfollow(profile.getUuid(), new Model.OKErrorOnCompletionListener() {
                                        @Override
                                        public void onCompletion(boolean completed, boolean success, int errorCode, String strError) {
                                            if (isFinishing() || isDestroyedCompat())
                                                return;

                                            // On success the local state changes without
                                            // refetching the profile: follow flag, button text and
                                            // follower count are updated, and the followers list
                                            // is reloaded only when it is on screen, because the
                                            // signed-in user has just left it.
                                            if (success) {
                                                profile.setFollowing(false);
                                                profile_button.setText(R.string.button_follow);
                                                profile.decrFollowers();
                                                updateNbFollowers();

                                                if (segmentValue == SEGMENT_FOLLOWERS) {
                                                    requestFollowers();
                                                }
                                            } else {
                                                dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                                            }
                                        }
                                    });
                                }
                            });

                            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });

                            AlertDialog alert = dialog.create();
                            alert.show();
                        }
                        else {
                            model.apiFollow(profile.getUuid(), new Model.OKErrorOnCompletionListener() {
                                @Override
                                public void onCompletion(boolean completed, boolean success, int errorCode, String strError) {
                                    if (isFinishing() || isDestroyedCompat())
                                        return;

                                    // Mirror of the unfollow success path: flag, button text and
                                    // follower count change locally, and a visible followers list
                                    // is reloaded so the new follower appears.
                                    if (success) {
                                        profile.setFollowing(true);
                                        profile_button.setText(R.string.button_unfollow);
                                        profile.incrFollowers();
                                        updateNbFollowers();

                                        if (segmentValue == SEGMENT_FOLLOWERS) {
                                            requestFollowers();
                                        }
                                    } else {
                                        dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
        else {
            profile_button.setVisibility(View.GONE);
        }

        // updateSegment is not called here, so until the first tab switch the tab drawables and
        // colors are whatever the layout defines.
        segmentValue = SEGMENT_FOLLOWS;

        segment_follows = (TextView) viewHeader.findViewById(R.id.segment_follows);
        segment_follows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the active tab does nothing. Otherwise the cached list is shown at
                // once, empty if never loaded, and the fresh request replaces it when its reply
                // arrives.
                if (segmentValue != SEGMENT_FOLLOWS) {
                    segmentValue = SEGMENT_FOLLOWS;
                    updateSegment();
                    ((ListProfileAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).setArray(follows);
                    requestFollows();
                }
            }
        });

        segment_followers = (TextView) viewHeader.findViewById(R.id.segment_followers);
        segment_followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for the followers tab: switch, show the cached followers, then
                // refresh.
                if (segmentValue != SEGMENT_FOLLOWERS) {
                    segmentValue = SEGMENT_FOLLOWERS;
                    updateSegment();
                    ((ListProfileAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).setArray(followers);
                    requestFollowers();
                }
            }
        });

        // Fills the header from the provisional profile so name, avatar and color show before the
        // network reply.
        updateUser();

        // City and age are blanked right after that first fill; they are shown again when
        // updateUser next runs, after the fetch in onStart or a user-updated broadcast.
        profile_city.setText("");
        profile_age.setText("");

        // Registered only when viewing the signed-in user's own profile; its handler acts only
        // when onTablet is set, copying the updated user into profile and redrawing the header.
        if (model.user != null && profile.getUuid().equals(model.user.getUuid()) && userUpdatedReceiver == null) {
            userUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (G.BROADCAST_USER_UPDATED.equals(intent.getAction())) {
                        if (onTablet && model.user != null && profile.getUuid().equals(model.user.getUuid())) {
                            profile.updateWithUser(model.user);
                            updateUser();
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(G.BROADCAST_USER_UPDATED);

            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; onClickPrivate also
            // limits its own sends to this package with setPackage.
            ContextCompat.registerReceiver(this, userUpdatedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Registered on every profile screen, so one BROADCAST_CLOSE_PROFILE finishes all open
        // instances, including the one that sends it from onClickPrivate.
        if (closeActivityReceiver == null) {
            closeActivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (G.BROADCAST_CLOSE_PROFILE.equals(intent.getAction())) {
                        finish();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(G.BROADCAST_CLOSE_PROFILE);

            ContextCompat.registerReceiver(this, closeActivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Ads are requested only when the model allows it, and didRequestAds is reported before
        // the banner is built.
        if (model.shouldRequestAds()) {
            model.didRequestAds();
            requestAdMob();
        }
    }

    /**
     * Runs on every return to the foreground, not just once, so the profile and the visible list
     * are refetched each time and changes made on other screens show up when coming back.
     */
    @Override
    protected void onStart() {
        super.onStart();

        model.apiGetProfile(profile.getUuid(), new Model.ProfileOnCompletionListener() {
            @Override
            public void onCompletion(boolean completed, boolean success, int errorCode, String strError, RadioProfile newProfile) {
                if (isFinishing() || isDestroyedCompat())
                    return;

                // A successful reply replaces the whole profile object, so the header is redrawn
                // and the button text is recomputed from the server's follow flag; this is also
                // where the button first becomes visible on other users' profiles.
                if (success && newProfile != null) {
                    profile = newProfile;

                    updateUser();

                    if (model.user != null && model.user.isLogged()) {
                        if (newProfile.getUuid().equals(model.user.getUuid())) {
                            profile_button.setText(R.string.button_update);
                        }
                        else if (newProfile.isFollowing()) {
                            profile_button.setText(R.string.button_unfollow);
                        }
                        else {
                            profile_button.setText(R.string.button_follow);
                        }

                        profile_button.setVisibility(View.VISIBLE);
                    }

                    didGetProfileOnce = true;
                }
                else if (!didGetProfileOnce) {
                    dialogAlert(R.string.title_sorry, R.string.profile_error_server, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        });

        // Only the list on screen is refreshed; the other one reloads when its tab is selected.
        if (segmentValue == SEGMENT_FOLLOWS) {
            requestFollows();
        }
        else if (segmentValue == SEGMENT_FOLLOWERS) {
            requestFollowers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is resumed and paused with the activity, with the pause done before
        // super.onPause.
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the four values needed to rebuild the provisional profile are saved; everything
        // else is refetched in onStart after recreation.
        super.onSaveInstanceState(outState);
        if (profile != null) {
            outState.putString(EXTRA_UUID, profile.getUuid());
            outState.putString(EXTRA_NAME, profile.getName());
            outState.putString(EXTRA_AVATAR, profile.getAvatar());
            outState.putString(EXTRA_COLOR, profile.getColor());
        }
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only if it was registered, matching the conditional
        // registration in onCreate.
        if (userUpdatedReceiver != null) {
            unregisterReceiver(userUpdatedReceiver);
            userUpdatedReceiver = null;
        }

        if (closeActivityReceiver != null) {
            unregisterReceiver(closeActivityReceiver);
            closeActivityReceiver = null;
        }

        // Banner tear-down order: drop the listener so onAdLoaded can no longer touch the layout,
        // detach the view from its container, then destroy it, ignoring any exception thrown by
        // destroy.
        if (adView != null) {
            adView.setAdListener(null);
            LinearLayout admob_linear = (LinearLayout) findViewById(R.id.admob_linear);
            if (admob_linear != null)
                admob_linear.removeView(adView);
            try {adView.destroy();} catch (Exception e) {}
            adView = null;
        }

        super.onDestroy();
    }

    /**
     * Puts the active drawable and white text on the selected tab and the main color on the other,
     * e.g. SEGMENT_FOLLOWERS makes the right tab active; any other segmentValue leaves both tabs
     * unchanged.
     */
    private void updateSegment() {
        if (segmentValue == SEGMENT_FOLLOWS) {
            segment_follows.setBackgroundResource(R.drawable.segment_left_active);
            segment_follows.setTextColor(Color.WHITE);
            segment_followers.setBackgroundResource(R.drawable.segment_right);
            segment_followers.setTextColor(ContextCompat.getColor(this, R.color.radio_main_color));
        }
        else if (segmentValue == SEGMENT_FOLLOWERS) {
            segment_follows.setBackgroundResource(R.drawable.segment_left);
            segment_follows.setTextColor(ContextCompat.getColor(this, R.color.radio_main_color));
            segment_followers.setBackgroundResource(R.drawable.segment_right_active);
            segment_followers.setTextColor(Color.WHITE);
        }
    }

    /**
     * Redraws every header field and both tab counts from profile; called from onCreate, after
     * each successful fetch and from the tablet user-updated receiver.
     */
    private void updateUser() {
        SimpleDateFormat simpleDateFormat;
        Date date;
        // Stored dates are parsed as yyyy-MM-dd in GMT, so each parsed instant is midnight GMT of
        // that day.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String date_registration = profile.getDate_first();
        // A null or empty value, the all-zero placeholder string, or text that fails to parse
        // leaves the registration line blank.
        if (date_registration != null && date_registration.length() > 0 && !date_registration.equals("0000-00-00")) {
            date = null;
            try {date = simpleDateFormat.parse(date_registration);} catch (ParseException e) {}
            if (date != null) {
                // The month is formatted in the same GMT zone it was parsed in; formatting in the
                // device zone would turn midnight GMT on the first of a month into the previous
                // month for zones behind GMT.
                SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                monthFormat.setTimeZone(simpleDateFormat.getTimeZone());
                profile_date.setText(getString(R.string.profile_date) + " " + monthFormat.format(date));
            }
            else {
                profile_date.setText("");
            }
        }
        else {
            profile_date.setText("");
        }

        profile_avatar.setImageResource(model.getResourceIdOfAvatar(profile.getAvatar()));

        // An empty name shows as question marks rather than a blank line.
        String name = profile.getName();
        if (name.length() == 0)
            profile_name.setText("???");
        else
            profile_name.setText(name);

        // The color string is converted once and used both to tint the avatar and to color the
        // name text.
        int color_int = model.getColorFromColorString(profile.getColor());

        profile_avatar.setColorFilter(color_int);

        profile_name.setTextColor(color_int);

        // Only the exact strings M and F pick a gendered icon; anything else, lowercase included,
        // shows the unknown icon.
        if (profile.getGender().equals("M"))
            profile_gender.setImageResource(R.drawable.gender_m);
        else if (profile.getGender().equals("F"))
            profile_gender.setImageResource(R.drawable.gender_f);
        else
            profile_gender.setImageResource(R.drawable.gender_u);

        String birthday = profile.getBirthday();
        // Same validation as the registration date; missing or unparsable birthdays show the
        // unknown-age text.
        if (birthday != null && birthday.length() > 0 && !birthday.equals("0000-00-00")) {
            date = null;
            try {date = simpleDateFormat.parse(birthday);} catch (ParseException e) {}
            if (date != null) {
                Calendar calendarDate = Calendar.getInstance(simpleDateFormat.getTimeZone());
                calendarDate.setTimeInMillis(date.getTime());
                Calendar calendarNow = Calendar.getInstance();
                calendarNow.setTimeInMillis(System.currentTimeMillis());

                // Birth fields are read in GMT to match the parse, today's fields in the device
                // zone. Example: diffYear 30 with diffMonth 0 and diffDay -3 becomes 29, while
                // diffDay 0 keeps 30 on the birthday itself.
                int diffYear = calendarNow.get(Calendar.YEAR) - calendarDate.get(Calendar.YEAR);
                int diffMonth = calendarNow.get(Calendar.MONTH) - calendarDate.get(Calendar.MONTH);
                int diffDay = calendarNow.get(Calendar.DAY_OF_MONTH) - calendarDate.get(Calendar.DAY_OF_MONTH);

                // Birthday not reached yet this year
                if (diffMonth < 0 || (diffMonth == 0 && diffDay < 0))
                    --diffYear;

                profile_age.setText(diffYear + " " + getString(R.string.profile_years));
            }
            else {
                profile_age.setText(R.string.profile_age_unknown);
            }
        }
        else {
            profile_age.setText(R.string.profile_age_unknown);
        }

        // The flag comes from app assets as the country value plus @2x.png under the model's flag
        // folder; a missing file, a failed decode or an empty country shows the unknown-country
        // drawable instead.
        if (profile.getCountry() != null && profile.getCountry().length() > 0) {
            InputStream in;
            String filename = profile.getCountry() + "@2x.png";
            Bitmap bitmap = null;
            try {
                in = getAssets().open(model.getAssetPathOfFlagImages() + filename);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Throwable e) {}
            if (bitmap != null)
                profile_country.setImageBitmap(bitmap);
            else
                profile_country.setImageResource(R.drawable.country_unknown);
        }
        else {
            profile_country.setImageResource(R.drawable.country_unknown);
        }

        // Location text falls back in order: city, then the country's display name from the model,
        // then the unknown-city text.
        if (profile.getCity() != null && profile.getCity().length() > 0) {
            profile_city.setText(profile.getCity());
        }
        else {
            if (profile.getCountry() != null && profile.getCountry().length() > 0) {
                profile_city.setText(model.getNameOfCountry(profile.getCountry()));
            }
            else {
                profile_city.setText(R.string.profile_city_unknown);
            }
        }

        // The intro line is removed from the layout when empty rather than left as blank space.
        if (profile.getIntro() != null && profile.getIntro().length() > 0) {
            profile_intro.setText(profile.getIntro());
            profile_intro.setVisibility(View.VISIBLE);
        }
        else {
            profile_intro.setVisibility(View.GONE);
        }

        updateNbFollows();
        updateNbFollowers();
    }

    /**
     * Chooses the tab label by count: dedicated strings for 0, 1 and 2, otherwise the number
     * followed by one of two suffixes, one for 3 to 10 and one for 11 and up, e.g. 7 shows 7 plus
     * the 3-to-10 suffix. A negative count matches no branch and keeps the previous label.
     */
    private void updateNbFollows() {
        int nb = profile.getNb_follows();
        if (nb == 0) {
            segment_follows.setText(R.string.profile_subscription_zero);
        }
        else if (nb == 1) {
            segment_follows.setText(R.string.profile_subscription_one);
        }
        else if (nb == 2) {
            segment_follows.setText(R.string.profile_subscription_two);
        }
        else if (nb >= 3 && nb <= 10) {
            segment_follows.setText(nb + " " + getString(R.string.profile_subscription_3_10));
        }
        else if (nb >= 11) {
            segment_follows.setText(nb + " " + getString(R.string.profile_subscription_11));
        }
    }

    /**
     * Same count-to-label rules as updateNbFollows, applied to the followers count and tab.
     */
    private void updateNbFollowers() {
        int nb = profile.getNb_followers();
        if (nb == 0) {
            segment_followers.setText(R.string.profile_follower_zero);
        }
        else if (nb == 1) {
            segment_followers.setText(R.string.profile_follower_one);
        }
        else if (nb == 2) {
            segment_followers.setText(R.string.profile_follower_two);
        }
        else if (nb >= 3 && nb <= 10) {
            segment_followers.setText(nb + " " + getString(R.string.profile_follower_3_10));
        }
        else if (nb >= 11) {
            segment_followers.setText(nb + " " + getString(R.string.profile_follower_11));
        }
    }

    /**
     * A successful result is always cached, but it reaches the adapter only if the follows tab is
     * still selected when it arrives, so a late reply cannot replace the rows of the other tab.
     */
    private void requestFollows() {
        model.apiListFollows(profile.getUuid(), new Model.ListProfileOnCompletionListener() {
            @Override
            public void onCompletion(boolean completed, boolean success, int errorCode, String strError, ArrayList<RadioProfile> list) {
                if (isFinishing() || isDestroyedCompat())
                    return;

                if (success && list != null) {
                    follows = list;

                    if (segmentValue == SEGMENT_FOLLOWS) {
                        ((ListProfileAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).setArray(follows);
                    }
                }
                else if (follows == null) {
                    dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                }
            }
        });
    }

    /**
     * Followers counterpart of requestFollows with the same caching and error rules; the header
     * follow button also calls it to refresh a visible followers list.
     */
    private void requestFollowers() {
        model.apiListFollowers(profile.getUuid(), new Model.ListProfileOnCompletionListener() {
            @Override
            public void onCompletion(boolean completed, boolean success, int errorCode, String strError, ArrayList<RadioProfile> list) {
                if (isFinishing() || isDestroyedCompat())
                    return;

                if (success && list != null) {
                    followers = list;
                    if (segmentValue == SEGMENT_FOLLOWERS) {
                        ((ListProfileAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).setArray(followers);
                    }
                }
                else if (followers == null) {
                    dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Closes through the overridden finish, so the exit animation matches the device type.
     */
    public void onClickClose(View view) {
        finish();
    }

    /**
     * Opens a private conversation with the shown user; nothing happens for a viewer who is not
     * signed in.
     */
    public void onClickPrivate(View view) {
        if (model.user != null && model.user.isLogged()) {
            // On tablets the open profile screens and the contact list are closed by broadcast
            // first, both limited to this app's package, then the contact list is opened for this
            // user; phones open the messages screen directly.
            if (onTablet) {
                Intent intent = new Intent(G.BROADCAST_CLOSE_PROFILE);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                intent = new Intent(G.BROADCAST_CLOSE_LIST_CONTACTS);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                intent = new Intent(this, ListContactsActivity.class);
                intent.putExtra(EXTRA_UUID, profile.getUuid());
                intent.putExtra(EXTRA_NAME, profile.getName());
                intent.putExtra(EXTRA_AVATAR, profile.getAvatar());
                intent.putExtra(EXTRA_COLOR, profile.getColor());
                startActivity(intent);
                overridePendingTransition(R.anim.open_pop_up, R.anim.activity_no_mouve);
            }
            else {
                Intent intent = new Intent(this, MessagesActivity.class);
                intent.putExtra(EXTRA_UUID, profile.getUuid());
                intent.putExtra(EXTRA_NAME, profile.getName());
                intent.putExtra(EXTRA_AVATAR, profile.getAvatar());
                intent.putExtra(EXTRA_COLOR, profile.getColor());
                startActivity(intent);
                overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
            }
        }
    }

    /**
     * Every finish, whether from a button, a receiver or an error dialog, gets the exit animation:
     * zoom to center on tablets, slide down on phones.
     */
    @Override
    public void finish() {
        super.finish();

        if (onTablet)
            overridePendingTransition(0, R.anim.zoom_to_center);
        else
            overridePendingTransition(R.anim.activity_no_mouve, R.anim.activity_out_down);
    }

    /**
     * Row adapter for the follows or followers list that also handles row clicks. It holds a
     * reference to one of the activity's cached lists, swapped through setArray, and a null list
     * counts as zero rows.
     */
    private class ListProfileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<RadioProfile> list;

        public ListProfileAdapter(Context context, ArrayList<RadioProfile> list) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the list reference as given and redraws the rows.
         */
        public void setArray(ArrayList<RadioProfile> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns null when there is no list or the index is past its end.
            return list != null && i < list.size() ? list.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Builds a new row or reuses a recycled one through its ViewHolder, then binds name,
         * avatar, color and the follow button for the item at i.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            if (i >= list.size())
                return null;

            final ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_profile, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) view.findViewById(R.id.item_profile_avatar);
                holder.name = (TextView) view.findViewById(R.id.item_profile_name);
                holder.follow = (TextView) view.findViewById(R.id.item_profile_follow);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            final RadioProfile item = list.get(i);

            holder.name.setText(item.getName());

            int resId = model.getResourceIdOfAvatar(item.getAvatar());
            if (resId != 0) {
                holder.avatar.setImageResource(resId);
            }
            else {
                holder.avatar.setImageBitmap(null);
                if (imageLoader == null)
                    imageLoader = new ImageLoader(context);
                imageLoader.DisplayImage(model.getAvatarsPath() + "avatar-" + item.getAvatar() + "@2x.png", holder.avatar, false, new ImageLoader.OnCompletionListener() {
                    @Override
                    public void onCompletion(boolean success, ImageView imageView) {
                    }
                });
            }

            int color_int = model.getColorFromColorString(item.getColor());
            holder.name.setTextColor(color_int);

            holder.avatar.setColorFilter(color_int);

            // Rows get a follow button only for a signed-in viewer and never on the viewer's own
            // row; the listener is set again on each bind so it acts on the item currently bound
            // to the row.
            if (model.user != null && model.user.isLogged() && !model.user.getUuid().equals(item.getUuid())) {
                holder.follow.setVisibility(View.VISIBLE);

                if (item.isFollowing())
                    holder.follow.setText(R.string.button_unfollow);
                else
                    holder.follow.setText(R.string.button_follow);

                holder.follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same confirm-then-unfollow and direct-follow flow as the header button,
                        // but aimed at the row's profile.
                        if (item.isFollowing()) {

                            AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileActivity.this);
                            dialog.setTitle(getString(R.string.unfollow_alert_title));
                            dialog.setMessage(getString(R.string.unfollow_alert_message));
                            dialog.setCancelable(true);

                            dialog.setPositiveButton(R.string.unfollow_alert_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    model.apiUnfollow(item.getUuid(), new Model.OKErrorOnCompletionListener() {
                                        @Override
                                        public void onCompletion(boolean completed, boolean success, int errorCode, String strError) {
                                            if (isFinishing() || isDestroyedCompat())
                                                return;

                                            if (success) {
                                                item.setFollowing(false);
                                                holder.follow.setText(R.string.button_follow);

                                                // The shown profile's follows count changes only
                                                // when viewers look at their own profile, since only
                                                // then did their own follows change.
                                                if (model.user != null && profile.getUuid().equals(model.user.getUuid())) {
                                                    profile.decrFollows();
                                                    updateNbFollows();
                                                }
                                            } else {
                                                dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                                            }
                                        }
                                    });
                                }
                            });

                            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });

                            AlertDialog alert = dialog.create();
                            alert.show();

                        }
                        else {
                            model.apiFollow(item.getUuid(), new Model.OKErrorOnCompletionListener() {
                                @Override
                                public void onCompletion(boolean completed, boolean success, int errorCode, String strError) {
                                    if (isFinishing() || isDestroyedCompat())
                                        return;

                                    if (success) {
                                        item.setFollowing(true);
                                        holder.follow.setText(R.string.button_unfollow);

                                        if (model.user != null && profile.getUuid().equals(model.user.getUuid())) {
                                            profile.incrFollows();
                                            updateNbFollows();
                                        }
                                    } else {
                                        dialogAlert(R.string.title_sorry, R.string.profile_error_server);
                                    }
                                }
                            });
                        }
                    }
                });
            }
            else {
                holder.follow.setVisibility(View.GONE);
            }

            // Names are right-aligned when model.isArabic is true and left-aligned otherwise.
            holder.name.setGravity(model.isArabic() ? Gravity.RIGHT : Gravity.LEFT);

            return view;
        }

        /**
         * Positions include the header row, so the header count is subtracted first: with one
         * header, position 1 maps to list item 0. The tapped profile opens in a new
         * ProfileActivity with the same four extras.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
            RadioProfile clickedProfile = (RadioProfile) getItem(i - listView.getHeaderViewsCount());
            if (clickedProfile != null) {
                Intent intent = new Intent(ProfileActivity.this, ProfileActivity.class);
                intent.putExtra(ProfileActivity.EXTRA_UUID, clickedProfile.getUuid());
                intent.putExtra(ProfileActivity.EXTRA_NAME, clickedProfile.getName());
                intent.putExtra(ProfileActivity.EXTRA_AVATAR, clickedProfile.getAvatar());
                intent.putExtra(ProfileActivity.EXTRA_COLOR, clickedProfile.getColor());
                startActivity(intent);
                if (onTablet)
                    overridePendingTransition(R.anim.zoom_from_center, R.anim.activity_no_mouve);
                else
                    overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
            }
        }

        /**
         * Keeps the row's child views in the view tag so a recycled row skips findViewById.
         */
        class ViewHolder {
            ImageView avatar;
            TextView name;
            TextView follow;
        }
    }

    /**
     * Creates a banner only when the config has an ad unit id for this device type; tablets use a
     * fixed full banner, phones an anchored adaptive banner sized from the screen width.
     */
    private void requestAdMob() {
        String adUnitId;

        if (onTablet)
            adUnitId = model.config.getAdmobPublisherTab2();
        else
            adUnitId = model.config.getAdmobPublisherPhone4();

        if (adUnitId != null && adUnitId.length() > 0) {
            adView = new AdView(this);
            adView.setAdUnitId(adUnitId);
            adView.setAdSize( onTablet ? AdSize.FULL_BANNER : AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getScreenWidthInPoints()));
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The container is revealed with a slide-in only while it is gone, so later ad
                    // loads do not replay the animation.
                    LinearLayout adLayout = findViewById(R.id.admob_linear);
                    if (adLayout != null && adLayout.getVisibility() == View.GONE) {
                        adLayout.setVisibility(View.VISIBLE);
                        adLayout.startAnimation(AnimationUtils.loadAnimation(ProfileActivity.this, R.anim.admob_slide_in));
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                }
            });

            // The banner joins its container before loading; if the container starts out gone,
            // onAdLoaded is what makes it visible.
            LinearLayout adLayout = findViewById(R.id.admob_linear);
            adLayout.addView(adView);

            // The background color string resource is passed to the AdMob adapter as a network
            // extra under color_bg.
            Bundle extras = new Bundle();
            extras.putString("color_bg", getString(R.string.admob_background_color));

            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

            adView.loadAd(adRequest);
        }
    }

}
