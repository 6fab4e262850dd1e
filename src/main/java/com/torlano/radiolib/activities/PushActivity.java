/*
 * Shows a banner inside the activity when the app broadcasts a private message, and lets
 * subclasses reuse it. A subclass calls setupPushActivity once its layout holds push_view. That
 * call registers a receiver that plays the message sound, fills and slides in the banner, points a
 * tap at the sender, and starts a 5-second hide timer. Back press, onStop and onDestroy all work
 * on the same banner, handler and receiver fields. Because pushView is set only in
 * setupPushActivity, onBackPressed and onStop rely on setup having already run.
 */
package com.torlano.radiolib.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlano.radiolib.R;
import com.torlano.radiolib.model.G;
import com.torlano.radiolib.model.RadioPrivateContact;

public class PushActivity extends ParentActivity {

    /**
     * Created on the first shown message and reused after that. Each later message cancels the
     * pending hide and posts it again, so the 5-second countdown restarts from the newest message.
     */
    private Handler pushHandler;
    private Runnable pushRunnable;
    private View pushView;
    /**
     * Non-null exactly while registered. The null check in setup stops a second registration if
     * setup is called again, and onDestroy clears it.
     */
    private BroadcastReceiver pushReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setupPushActivity() {

        pushView = findViewById(R.id.push_view);
        // On tablets the banner is 480 density-independent units wide, for example 960 pixels when
        // the screen density is 2.0.
        if (onTablet) {
            pushView.getLayoutParams().width = (int)(480 * getScreenDensity());
        }

        if (pushReceiver == null) {
            pushReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts that arrive while isStarted is false are dropped completely. The
                    // sound below plays even when the text or user extra turns out to be missing.
                    if (G.BROADCAST_PUSH_PRIVATE.equals(intent.getAction()) && isStarted) {
                        model.playMessageSound();
                        final String text = intent.getStringExtra("text");
                        final String user = intent.getStringExtra("user");
                        if ((text != null) && (user != null)) {
                            // Visibility is read before it is forced to VISIBLE, so the slide-in
                            // runs only when the banner was hidden. A message that arrives while
                            // the banner is showing just replaces the text.
                            boolean visible = (pushView.getVisibility() == View.VISIBLE);
                            pushView.setVisibility(View.VISIBLE);
                            if (!visible) {
                                Animation aniSlide = AnimationUtils.loadAnimation(PushActivity.this, R.anim.push_slide_in);
                                pushView.startAnimation(aniSlide);
                            }
                            TextView tv = (TextView)findViewById(R.id.push_text);
                            tv.setText(text);
                            // Text is aligned right when the model reports Arabic and left
                            // otherwise.
                            tv.setGravity(model.isArabic() ? Gravity.RIGHT : Gravity.LEFT);
                            // The listener is replaced on every message, so a tap always opens the
                            // sender of the latest message.
                            pushView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // An unknown sender opens the contact list with no extras. A
                                    // known sender opens the contact list with that contact's
                                    // details on tablets, and opens the conversation directly on
                                    // phones.
                                    RadioPrivateContact contact = model.contactWithUUID(user);
                                    if (contact == null) {
                                        Intent intent = new Intent(PushActivity.this, ListContactsActivity.class);
                                        startActivity(intent);
                                        if (onTablet) {
                                            overridePendingTransition(R.anim.open_pop_up, R.anim.activity_no_mouve);
                                        } else {
                                            overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                                        }
                                    } else if (onTablet) {
                                        Intent intent = new Intent(PushActivity.this, ListContactsActivity.class);
                                        intent.putExtra(ListContactsActivity.EXTRA_UUID, contact.getUuid());
                                        intent.putExtra(ListContactsActivity.EXTRA_NAME, contact.getName());
                                        intent.putExtra(ListContactsActivity.EXTRA_AVATAR, contact.getAvatar());
                                        intent.putExtra(ListContactsActivity.EXTRA_COLOR, contact.getColor());
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.open_pop_up, R.anim.activity_no_mouve);
                                    } else {
                                        Intent intent = new Intent(PushActivity.this, MessagesActivity.class);
                                        intent.putExtra(MessagesActivity.EXTRA_UUID, contact.getUuid());
                                        intent.putExtra(MessagesActivity.EXTRA_NAME, contact.getName());
                                        intent.putExtra(MessagesActivity.EXTRA_AVATAR, contact.getAvatar());
                                        intent.putExtra(MessagesActivity.EXTRA_COLOR, contact.getColor());
                                        intent.putExtra(MessagesActivity.EXTRA_BACK, false);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.activity_enter_up, R.anim.activity_no_mouve);
                                    }
                                    // Cancelling the pending hide keeps the timer from later
                                    // animating a banner that the tap has already dismissed.
                                    if (pushHandler != null && pushRunnable != null) pushHandler.removeCallbacks(pushRunnable);
                                    pushView.setVisibility(View.GONE);
                                }
                            });
                            // When a timer already exists it is only cancelled here and then
                            // posted again below.
                            if (pushHandler != null && pushRunnable != null) {
                                pushHandler.removeCallbacks(pushRunnable);
                            }
                            else {
                                pushHandler = new Handler();
                                pushRunnable = new Runnable() {
                                    public void run() {
                                        pushView.setVisibility(View.GONE);
                                        Animation aniSlide = AnimationUtils.loadAnimation(PushActivity.this, R.anim.push_slide_out);
                                        pushView.startAnimation(aniSlide);
                                    }
                                };
                            }
                            // Hides the banner 5000 ms after the most recent message.
                            pushHandler.postDelayed(pushRunnable, 5000);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(G.BROADCAST_PUSH_PRIVATE);
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
            ContextCompat.registerReceiver(this, pushReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onBackPressed() {
        // A visible banner takes the back press and is dismissed with a slide-out. Normal back
        // handling happens only when the banner is already hidden.
        if (pushView.getVisibility() == View.VISIBLE) {
            if (pushHandler != null && pushRunnable != null) pushHandler.removeCallbacks(pushRunnable);
            pushView.setVisibility(View.GONE);
            Animation aniSlide = AnimationUtils.loadAnimation(this, R.anim.push_slide_out);
            pushView.startAnimation(aniSlide);
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping cancels the timer and hides the banner without animation, so an old message is
        // not still showing when the activity returns.
        if (pushHandler != null && pushRunnable != null) pushHandler.removeCallbacks(pushRunnable);
        pushView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (pushReceiver != null) {
            // The field is cleared after unregistering, so a second pass cannot try to unregister
            // the same receiver again.
            unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
        super.onDestroy();
    }
}
