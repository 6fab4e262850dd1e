/*
 * Hosts a ChannelFragment that shows one radio channel. The channel id comes from saved state when
 * the activity is recreated, otherwise from the launching intent, and the fragment's current
 * channel id is saved back when state is saved. While the activity lives, two app-local broadcast
 * receivers run: a wall push for a different channel shows the back badge, and a private-messages
 * update repaints the private button. When fragmentLoaded is called, it either hides the banner
 * container or requests an adaptive AdMob banner, which is inserted on its first load. Closing the
 * activity broadcasts a request to present an interstitial.
 */
package com.torlano.radiolib.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.torlano.radiolib.model.RadioChannel;

public class ChannelActivity extends PushActivity {
    /**
     * Intent extra key holding an int channel id; a missing key reads as 0, and 0 means no channel
     * is looked up.
     */
    public static final String EXTRA_CHANNEL = "channel";

    /**
     * Saved-state key for the displayed channel id, written in onSaveInstanceState and read back
     * in onCreate.
     */
    private final static String STATE_CHANNEL = "channel";

    private AdView adView;
    /**
     * Updated only by the phone layout listener, so on tablets it stays false and a loaded ad
     * always scrolls the wall.
     */
    private boolean keyboardVisible = false;
    /**
     * Ensures the banner is moved into the container only on its first onAdLoaded; later loads
     * just set it to true again. Reset when the ad is torn down.
     */
    private boolean adViewDidLoad = false;
    /**
     * Stops a second login prompt from stacking on the first; each dialog exit path (ok, cancel,
     * back/outside cancel) clears it.
     */
    private boolean isInDialog = false;

    private BroadcastReceiver pushReceiver;
    private BroadcastReceiver unreadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        setupPushActivity();
        hideBadge();

        RadioChannel channel = null;

        // On recreation only the saved id is used and the intent extra is ignored; an unknown or
        // absent id leaves channel null.
        if (savedInstanceState != null) {
            int channelId = savedInstanceState.getInt(STATE_CHANNEL, 0);
            if (channelId != 0) channel = model.config.getChannelById(channelId);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                int channelId = extras.getInt(EXTRA_CHANNEL);
                if (channelId != 0) {
                    channel = model.config.getChannelById(channelId);
                }
            }
        }

        // The fragment manager restores the fragment itself on recreation, so a new one is added
        // only on first creation; otherwise the restored fragment just gets the channel set again,
        // without adding a duplicate.
        if (savedInstanceState == null) {
            final ChannelFragment fragment = new ChannelFragment();
            fragment.setCurrentChannel(channel);
            getSupportFragmentManager().beginTransaction().add(R.id.channel_fragment, fragment).commit();
        } else {
            final ChannelFragment fragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.channel_fragment);
            if (fragment != null) {
                fragment.setCurrentChannel(channel);
            }
        }

        //Keyboard
        if (!onTablet) {
            final View mainView = findViewById(R.id.channel_activity_main_view);
            final ViewTreeObserver viewTreeObserver = mainView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new
                                                                   ViewTreeObserver.OnGlobalLayoutListener() {

                                                                       @Override
                                                                       public void onGlobalLayout() {
                                                                           // Example: root view 2000 px tall and main view 1300
                                                                           // px tall gives a 700 px gap, above 100, so the
                                                                           // keyboard counts as shown. The wall scrolls only on
                                                                           // the hidden-to-shown transition, not on every later
                                                                           // layout pass.
                                                                           int heightDiff = mainView.getRootView()
                                                                                   .getHeight() - mainView.getHeight();

                                                                           if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                                                                               if (!keyboardVisible) {
                                                                                   ChannelFragment fragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.channel_fragment);
                                                                                   if (fragment != null) fragment.scrollWallToBottom();
                                                                               }
                                                                               keyboardVisible = true;
                                                                           } else {
                                                                               keyboardVisible = false;
                                                                           }
                                                                       }
                                                                   });
            }
        }

        if (pushReceiver == null) {
            pushReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (G.BROADCAST_PUSH_WALL.equals(intent.getAction())) {
                        // The id arrives as a string; text that is not a number leaves channelId
                        // at 0, and the push is then ignored.
                        final String channelIdStr = intent.getStringExtra("channel");
                        if (channelIdStr != null) {
                            int channelId = 0;
                            try {
                                channelId = Integer.parseInt(channelIdStr);
                            } catch (NumberFormatException ex) {
                            }
                            if (channelId != 0) {
                                ChannelFragment fragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.channel_fragment);
                                if (fragment != null) {
                                    RadioChannel ch = fragment.getCurrentChannel();
                                    // The badge shows only for a push about a channel other than
                                    // the one on screen; with no current channel, nothing happens.
                                    if (ch != null && ch.getId() != channelId) {
                                        showBadge();
                                    }
                                }
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(G.BROADCAST_PUSH_WALL);
            // Not exported, so only broadcasts from this app reach the receiver; it is
            // unregistered in onDestroy.
            ContextCompat.registerReceiver(this, pushReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (unreadReceiver == null) {
            unreadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (G.BROADCAST_PRIVATE_LAST_UPDATED.equals(intent.getAction())) {
                        updatePrivateButton();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(G.BROADCAST_PRIVATE_LAST_UPDATED);
            ContextCompat.registerReceiver(this, unreadReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Without AdMob as the selected network, the banner container is collapsed with GONE so it
     * takes no space.
     */
    public void fragmentLoaded() {
        //AdMob
        if (model.getSelectedNetwork() != G.AD_NETWORK_ADMOB) {
            final LinearLayout admobLinear = (LinearLayout) findViewById(R.id.admob_linear);
            if (admobLinear != null) admobLinear.setVisibility(View.GONE);
        } else {
            requestAdMob();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        final ChannelFragment fragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.channel_fragment);
        if (fragment != null) {
            final RadioChannel channel = fragment.getCurrentChannel();
            // With no current channel the key is not written, so a recreated activity reads 0 and
            // resolves no channel.
            if (channel != null) savedInstanceState.putInt(STATE_CHANNEL, channel.getId());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The button is painted at once from the unread count available now; unreadReceiver
        // repaints it when BROADCAST_PRIVATE_LAST_UPDATED arrives.
        model.apiPrivateLast(null);
        model.updateUnreadPrivateMessages();
        updatePrivateButton();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onPause() {
        //AdMob
        if (adView != null) adView.pause();

        super.onPause();
    }

    private void updatePrivateButton() {
        final ImageView btnPrivate = (ImageView) findViewById(R.id.btn_private);
        if (btnPrivate != null) {
            final int unread = model.numberOfUnreadPrivateMessages();
            if (unread > 0) {
                // With unread messages the animated drawable is swapped in; the cast sits in a try
                // so that a drawable which is not an AnimationDrawable leaves the icon static
                // instead of crashing.
                btnPrivate.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.private_msg_anim));
                try {
                    AnimationDrawable frameAnimation = (AnimationDrawable) btnPrivate.getDrawable();
                    frameAnimation.start();
                } catch (Exception ex) {
                }
            } else {
                btnPrivate.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.private_msg));
            }
        }
    }

    private void showBadge() {
        // Assumes the layout has a badge_back view; findViewById would return null otherwise and
        // setVisibility would throw.
        final TextView badge = findViewById(R.id.badge_back);
        badge.setVisibility(View.VISIBLE);
    }

    private void hideBadge() {
        final TextView badge = findViewById(R.id.badge_back);
        badge.setVisibility(View.GONE);
    }

    public void onClickClose(View v) {
        finish();
    }

    public void onClickPrivate(View v) {
        if (model.getUser() != null && model.getUser().isLogged()) {
            startActivity(new Intent(this, ListContactsActivity.class));
            overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
        } else if (!isInDialog) {
            isInDialog = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_profile));
            builder.setMessage(getString(R.string.account_error_connect));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ChannelActivity.this, AccountActivity.class);
                    startActivity(intent);
                    if (onTablet) {
                        overridePendingTransition(R.anim.zoom_from_bottom_center, R.anim.activity_no_mouve);
                    } else {
                        overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                    }
                    isInDialog = false;
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isInDialog = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isInDialog = false;
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void finish() {
        // Runs for every finish, including onClickClose: the zoom-out exit animation plays, and
        // the broadcast is limited to this package by setPackage.
        super.finish();
        overridePendingTransition(0, R.anim.zoom_to_center);
        final Intent intent = new Intent();
        intent.setAction(G.BROADCAST_PRESENT_INTERSTITIAL);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        //AdMob
        if (adView != null) {
            // The listener is cleared first so that a late onAdLoaded can't reinsert the view,
            // then the view is detached and destroyed; a failure in destroy is swallowed so
            // teardown continues.
            adView.setAdListener(null);
            final LinearLayout admobLinear = (LinearLayout) findViewById(R.id.admob_linear);
            if (admobLinear != null) admobLinear.removeView(adView);
            try {
                adView.destroy();
            } catch (Exception ex) {}
            adView = null;
            adViewDidLoad = false;
        }
        // Unregisters the receivers registered in onCreate; nulling the fields keeps a second pass
        // from unregistering twice.
        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
        if (unreadReceiver != null) {
            unregisterReceiver(unreadReceiver);
            unreadReceiver = null;
        }
        super.onDestroy();
    }

    private void requestAdMob() {
        // With a null or empty ad unit id no AdView is created, and the container stays as laid
        // out.
        final String admobPublisherID = model.config.getAdmobPublisherPhone4();
        if (admobPublisherID != null && admobPublisherID.length() > 0) {
            adView = new AdView(this);
            adView.setAdUnitId(admobPublisherID);
            // Determine the screen width (less decorations) to use for the ad width.
            int adWidth = getScreenWidthInPoints();
            // Anchored adaptive banner sized to the given width for the current orientation; its
            // height is chosen by the SDK.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
            adView.setAdSize(adSize);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLoaded() {
                    final LinearLayout admobLinear = (LinearLayout) findViewById(R.id.admob_linear);
                    // The container is emptied before the banner is added, replacing whatever was
                    // inside.
                    if (admobLinear != null && !adViewDidLoad) {
                        admobLinear.removeAllViews();
                        admobLinear.addView(adView);
                        // The height becomes WRAP_CONTENT so the container takes the banner's
                        // height.
                        admobLinear.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        // When the keyboard is closed the wall is scrolled back to the bottom,
                        // because the new banner takes space from it.
                        if (!keyboardVisible) {
                            ChannelFragment fragment = (ChannelFragment) getSupportFragmentManager().findFragmentById(R.id.channel_fragment);
                            if (fragment != null) fragment.scrollWallToBottom();
                        }
                    }
                    adViewDidLoad = true;
                }

                @Override
                public void onAdOpened() {

                }
            });

            final Bundle extras = new Bundle();
            // The background colour from resources is passed to the AdMob adapter as a network
            // extra under "color_bg".
            extras.putString("color_bg", getString(R.string.admob_background_color));

            AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            adView.loadAd(adRequest);
        }
    }
}
