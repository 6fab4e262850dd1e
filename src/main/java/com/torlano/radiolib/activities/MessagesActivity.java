/*
 * Shows one private conversation by hosting a MessagesFragment, and gives it the contact to
 * display. On first creation the contact comes from the intent extras; after recreation it comes
 * from the saved state. In both cases the model's stored contact is used if it exists, and one is
 * built from the passed name, avatar and color only if it does not. The shouldGoBack flag,
 * restored alongside the contact, decides which header button shows, which exit animation plays
 * and whether the fragment is forced to refresh on open. A layout listener infers keyboard
 * visibility, and fragmentLoaded starts an AdMob banner only when that network is selected.
 * showPushAlert shows a timed in-app banner; tapping it replaces this screen with the contact list
 * or with another conversation.
 */
package com.torlano.radiolib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.RadioPrivateContact;

public class MessagesActivity extends ParentActivity {
    /**
     * Intent extra keys; onCreate reads them and showPushAlert writes them when it relaunches this
     * activity, so both sides must use the same keys.
     */
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_AVATAR = "avatar";
    public static final String EXTRA_COLOR = "color";
    public static final String EXTRA_BACK = "back";

    /**
     * Saved-state keys; some share string values with the extra keys, but they live in a separate
     * Bundle, so they never clash.
     */
    private static final String STATE_UUID = "uuid";
    private static final String STATE_NAME = "name";
    private static final String STATE_AVATAR = "avatar";
    private static final String STATE_COLOR = "color";
    private static final String STATE_BACK = "shouldGoBack";

    /**
     * Updated by the global layout listener below and read by the ad listener, so a newly loaded
     * banner does not scroll the wall while the user is typing.
     */
    private boolean keyboardVisible = false;

    private LinearLayout admob_layout;
    private AdView adView;
    /**
     * Becomes true after the first onAdLoaded, so later ad refreshes never insert the banner into
     * the container again.
     */
    private boolean adViewDidLoad = false;

    /**
     * True when the screen was opened as a pushed page with a back button and horizontal slides;
     * false when it was opened modally with a close button and a downward exit.
     */
    private boolean shouldGoBack = false;
    /**
     * Set just before finishing when the next activity supplies its own transition, so that
     * finish() skips its own override.
     */
    private boolean finishWithoutAnim = false;

    private boolean admobShouldBeHidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);


        // Stays null when no uuid was supplied, and the fragment then receives a null contact.
        RadioPrivateContact contactToUse  = null;

        // A null bundle means first creation. On recreation the fragment manager has already
        // restored the fragment, so adding another one would duplicate it.
        if (savedInstanceState == null) {
            // Get extras from intent and set contact in fragment
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                String uuid   = extras.getString(EXTRA_UUID);
                if (uuid != null) {
                    // Prefer the model's stored contact; the fields built from the extras may be
                    // null when the caller did not pass them.
                    contactToUse  = model.contactWithUUID(uuid);
                    if (contactToUse == null) {
                        contactToUse  = new RadioPrivateContact(uuid,
                                                                extras.getString(EXTRA_NAME),
                                                                extras.getString(EXTRA_AVATAR),
                                                                extras.getString(EXTRA_COLOR));
                    }
                }
                // getBoolean returns false when the key is absent, so a plain launch counts as
                // modal.
                shouldGoBack = extras.getBoolean(EXTRA_BACK);
            }


            MessagesFragment messagesFragment = new MessagesFragment();
            messagesFragment.setContact(contactToUse);
            // Only modal openings force a refresh when the fragment opens; back-navigable openings
            // do not.
            if (!shouldGoBack) {
                messagesFragment.forceUpdateOnOpen();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.messages_fragment, messagesFragment);
            transaction.commit();

        } else {
            // Get arguments from bundle
            String uuid   = savedInstanceState.getString(STATE_UUID);
            if (uuid != null) {
                contactToUse  = model.contactWithUUID(uuid);
                if (contactToUse == null) {
                    contactToUse  = new RadioPrivateContact(uuid,
                            savedInstanceState.getString(STATE_NAME),
                            savedInstanceState.getString(STATE_AVATAR),
                            savedInstanceState.getString(STATE_COLOR));

                }
            }

            // Read before the fragment lookup so that the forceUpdateOnOpen decision below uses
            // the restored value.
            shouldGoBack = savedInstanceState.getBoolean(STATE_BACK);
            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.messages_fragment);
            // The restored fragment is handed the contact again. It is null-checked because the
            // lookup can fail.
            if(messagesFragment != null) {
                messagesFragment.setContact(contactToUse);
                if (!shouldGoBack) {
                    messagesFragment.forceUpdateOnOpen();
                }
            }
        }

        // Exactly one of the back and close buttons is shown, and it matches the exit animation
        // chosen in finish().
        if (shouldGoBack) {
            ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
            if (btnBack != null) {
                btnBack.setVisibility(View.VISIBLE);
            }
            ImageView btnClose = (ImageView) findViewById(R.id.btn_close);
            if (btnClose != null) {
                btnClose.setVisibility(View.GONE);
            }
        } else {
            ImageView btnClose = (ImageView) findViewById(R.id.btn_close);
            if (btnClose != null) {
                btnClose.setVisibility(View.VISIBLE);
            }
            ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
            if (btnBack != null) {
                btnBack.setVisibility(View.GONE);
            }
        }

        // Must be assigned here because onStop and onBackPressed dereference pushView without a
        // null check.
        pushView = findViewById(R.id.push_view);

        // Soft keyboard listener to scroll down automatically when the keyboard is opened
        final View mainView = findViewById(R.id.channel_activity_main_view);
        ViewTreeObserver viewTreeObserver = mainView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    View rootView = mainView.getRootView();
                    // Root view height minus content height, for example 1920 - 1200 = 720, which
                    // exceeds 100 and so counts as an open keyboard. Only the change from hidden
                    // to shown hides the recorder and scrolls, so repeated layout passes while the
                    // keyboard stays open do nothing.
                    int heightDiff = rootView.getHeight() - mainView.getHeight();
                    if (heightDiff > 100) {
                        // if more than 100 pixels, its probably a keyboard...
                        if (!keyboardVisible) {
                            // Keyboard is shown
                            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.messages_fragment);
                            if(messagesFragment != null) {
                                messagesFragment.hideRecordView();
                                messagesFragment.scrollWallToBottom();
                            }
                        }
                        keyboardVisible = true;
                    } else {
                        keyboardVisible = false;
                    }
                }
            });
        }
    }

    /**
     * Shows the ad container, then either requests a banner or hides the container and drops the
     * reference when another ad network is selected.
     */
    public void fragmentLoaded() {
        admob_layout = (LinearLayout) findViewById(R.id.admob_linear);
        admob_layout.setVisibility(View.VISIBLE);
        if (model.getSelectedNetwork() == G.AD_NETWORK_ADMOB) {
            requestAdMob();
        } else {
            if (admob_layout != null) {
                admob_layout.setVisibility(View.GONE);
                admob_layout = null;
            }
        }
    }

    /**
     * Saves the fragment's current contact and the navigation flag. When there is no contact
     * nothing is written, so a later restore reads shouldGoBack as false.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager()
                .findFragmentById(R.id.messages_fragment);
        if(messagesFragment != null) {
            RadioPrivateContact contact = messagesFragment.getCurrentContact();
            if (contact != null) {
                savedInstanceState.putString(STATE_UUID, contact.getUuid());
                savedInstanceState.putString(STATE_NAME, contact.getName());
                savedInstanceState.putString(STATE_AVATAR, contact.getAvatar());
                savedInstanceState.putString(STATE_COLOR, contact.getColor());
                savedInstanceState.putBoolean(STATE_BACK, shouldGoBack);
            }
        }
    }


    @SuppressWarnings("unused")
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels any pending auto-hide and hides the banner at once, so a stale alert is not left
        // showing when the user returns.
        if (pushHandler != null && pushRunnable != null) {
            pushHandler.removeCallbacks(pushRunnable);
        }
        pushView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume, so it only
        // runs while the screen is in the foreground.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }

    public void onClickClose(@SuppressWarnings("unused") View view) {
        finish();
    }

    @Override
    public void finish() {
        // The transition is overridden after super.finish so that it applies to this exit. A
        // pushed screen slides out to the right while the previous one enters from the left. A
        // modal screen slides down, and the screen underneath gets no enter animation.
        super.finish();
        if (!finishWithoutAnim) {
            if (shouldGoBack) {
                overridePendingTransition(R.anim.activity_enter_left, R.anim.activity_out_right);
            } else {
                overridePendingTransition(0, R.anim.activity_out_down);
            }
        }
    }

    private void finishWithoutAnim() {
        // The flag is never reset, which is fine because the activity is finishing.
        finishWithoutAnim = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        // AdMob
        if (adView != null) {
            // The listener is detached first so that onAdLoaded cannot touch this finishing
            // activity. Then the view is removed from its container and destroyed, and any
            // exception from destroy is ignored.
            adView.setAdListener(null);
            LinearLayout ll = (LinearLayout) findViewById(R.id.admob_linear);
            if (ll != null) {
                ll.removeView(adView);
            }
            try {
                adView.destroy();
            } catch (Exception ignored) {}
            adView = null;
            adViewDidLoad = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses a visible push banner and cancels its timer; only a second back
        // reaches the fragment or the activity.
        if (pushView.getVisibility() == View.VISIBLE) {
            if (pushHandler != null && pushRunnable != null) {
                pushHandler.removeCallbacks(pushRunnable);
            }
            pushView.setVisibility(View.GONE);
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.push_slide_out);
            pushView.startAnimation(slideUp);
        } else {
            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.messages_fragment);
            // The fragment can consume the press by returning true; otherwise, or when there is no
            // fragment, the default back behavior runs.
            if(messagesFragment == null || !messagesFragment.handleBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Created lazily on the first showPushAlert and reused after that. Until then they are null,
     * which is why every cancel site checks both.
     */
    private Handler pushHandler;
    private Runnable pushRunnable;
    private View pushView;

    /**
     * Shows an in-app banner for a message from userUuid, and does nothing if either argument is
     * null. A repeated call updates the text and restarts the 5 s hide timer without replaying the
     * slide-in.
     */
    public void showPushAlert(final String userUuid, final String message) {
        if (message != null && userUuid != null) {

            // The slide-in plays only when the banner was hidden, so a second alert just updates
            // the text in place.
            final boolean wasVisible = (pushView.getVisibility() == View.VISIBLE);
            pushView.setVisibility(View.VISIBLE);
            if (!wasVisible) {
                // Animate here the push banner, from top to bottom
                Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.push_slide_in);
                pushView.startAnimation(slideDown);
            }
            TextView tv = (TextView) findViewById(R.id.push_text);
            tv.setText(message);
            // Arabic text is right-aligned; everything else is left-aligned.
            tv.setGravity((model.isArabic()) ? Gravity.RIGHT : Gravity.LEFT);
            // The click listener is replaced on every call, so a tap always acts on the most
            // recent sender.
            pushView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Get contact here and add it to the intent
                    RadioPrivateContact contact = model.contactWithUUID(userUuid);
                    // Unknown sender: a pushed screen just goes back, while a modal screen is
                    // replaced by the contact list with an upward entry.
                    if (contact == null) {
                        if (shouldGoBack){
                            finish();
                        } else {
                            finishWithoutAnim();
                            Intent intent = new Intent(MessagesActivity.this, ListContactsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_out_down);
                        }
                    } else {
                        // The new conversation keeps this screen's navigation style, so EXTRA_BACK
                        // and the transition mirror shouldGoBack. finishWithoutAnim suppresses
                        // this screen's exit override, so the transition set after startActivity
                        // takes effect.
                        if (shouldGoBack) {
                            finishWithoutAnim();
                            Intent intent = new Intent(MessagesActivity.this, MessagesActivity.class);
                            intent.putExtra(EXTRA_UUID, contact.getUuid());
                            intent.putExtra(EXTRA_NAME, contact.getName());
                            intent.putExtra(EXTRA_AVATAR, contact.getAvatar());
                            intent.putExtra(EXTRA_COLOR, contact.getColor());
                            intent.putExtra(EXTRA_BACK, true);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_enter_right, R.anim.activity_out_right);
                        } else {
                            finishWithoutAnim();
                            Intent intent = new Intent(MessagesActivity.this, MessagesActivity.class);
                            intent.putExtra(EXTRA_UUID, contact.getUuid());
                            intent.putExtra(EXTRA_NAME, contact.getName());
                            intent.putExtra(EXTRA_AVATAR, contact.getAvatar());
                            intent.putExtra(EXTRA_COLOR, contact.getColor());
                            intent.putExtra(EXTRA_BACK, false);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_out_down);
                        }
                    }
                    // The banner is hidden without the slide-out animation because the screen is
                    // being left anyway.
                    if (pushHandler != null && pushRunnable != null) {
                        pushHandler.removeCallbacks(pushRunnable);
                    }
                    pushView.setVisibility(View.GONE);
                }
            });

            // A pending hide is cancelled so the 5 second countdown restarts. For example, a
            // second alert 3 s after the first hides the banner at 8 s rather than at 5 s.
            if (pushHandler != null && pushRunnable != null){
                pushHandler.removeCallbacks(pushRunnable);
            } else {
                // A Handler created without a Looper binds to the calling thread's looper, so the
                // first call must come from the main thread.
                pushHandler = new Handler();
                pushRunnable = new Runnable() {
                    @Override
                    public void run() {
                        pushView.setVisibility(View.GONE);
                        Animation slideUp = AnimationUtils.loadAnimation(MessagesActivity.this, R.anim.push_slide_out);
                        pushView.startAnimation(slideUp);
                    }
                };
            }
            // When the delay ends, the runnable hides the banner and plays the slide-out
            // animation.
            pushHandler.postDelayed(pushRunnable, 5000L);
        }
    }



    /**
     * Requests a banner only when the configured unit id is non-empty. The banner uses an anchored
     * adaptive size computed for the screen width in density-independent points.
     */
    private void requestAdMob() {
        String admobPublisherId = model.config.getAdmobPublisherPhone5();
        if (admobPublisherId != null && admobPublisherId.length() > 0) {
            adView = new AdView(this);
            adView.setAdUnitId(admobPublisherId);
            adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, getScreenWidthInPoints()));
            // Add the AdListener

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    LinearLayout ll = (LinearLayout) findViewById(R.id.admob_linear);
                    // Only the first load inserts the view. removeAllViews clears whatever the
                    // container held before, and the container height switches to wrap content.
                    if (ll != null && !adViewDidLoad) {
                        ll.removeAllViews();
                        ll.addView(adView);
                        ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
                        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        // The wall is re-scrolled to the bottom so the newest messages stay
                        // visible above the banner, but not while the keyboard is open.
                        if (!keyboardVisible) {
                            MessagesFragment messagesFragment = (MessagesFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.messages_fragment);
                            if (messagesFragment != null) {
                                messagesFragment.scrollWallToBottom();
                            }
                        }
                    }
                    // This is set even when the container was not found, so later loads never
                    // insert the banner.
                    adViewDidLoad = true;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // Code to be executed when an ad request fails.
                    super.onAdFailedToLoad(error);
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when the ad is displayed.
                }
            });

            // Create an ad request.
            Bundle extras = new Bundle();
            // Passes a background color taken from resources to the AdMob adapter as a network
            // extra.
            extras.putString("color_bg", getString(R.string.admob_background_color));
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
    }
}
