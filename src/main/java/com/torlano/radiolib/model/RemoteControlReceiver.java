/*
 * Receives media button intents and re-sends each recognised key as one of three broadcasts
 * limited to this app's package, using the same actions the widget's buttons send.
 */
package com.torlano.radiolib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
    public RemoteControlReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Forward media button presses as the app's own player broadcasts
        String intentAction = intent.getAction();
        // Any other intent action is ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events are handled, so one press sends one broadcast rather than one
            // for down and one for up.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                int keycode = event.getKeyCode();
                // Key codes not listed below match no case and send nothing.
                switch (keycode) {
                    // Stop, play/pause, play and pause all map to the same G.BROADCAST_PLAY broadcast,
                    // which the widget's play button also sends.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        context.sendBroadcast(getIntent(G.BROADCAST_PLAY, context));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        context.sendBroadcast(getIntent(G.BROADCAST_NEXT, context));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        context.sendBroadcast(getIntent(G.BROADCAST_PREVIOUS, context));
                        break;
                }
            }
        }
    }

    /**
     * Setting the package keeps the broadcast inside this app, so receivers in other apps do not
     * get it.
     */
    private Intent getIntent(String action, Context context) {
        Intent buttonIntent = new Intent();
        buttonIntent.setAction(action);
        buttonIntent.setPackage(context.getPackageName());
        return buttonIntent;
    }
}
