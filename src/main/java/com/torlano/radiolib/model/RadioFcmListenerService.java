/*
 * Handles Firebase Cloud Messaging callbacks. onCreate ensures the notification channel used for
 * pushes exists on Android O and later, and onNewToken forwards each non-empty token to
 * Model.apiUpdateToken. onMessageReceived reads string fields from the data payload, drops any
 * message without text, and branches on whether the app is in the foreground. In the background,
 * or when no Model exists, it posts a system notification that opens MainActivity with the payload
 * as extras and may set the app badge; in the foreground it routes on the "do" value to a
 * package-scoped broadcast or an in-app alert with a sound. getSoundFromName turns sound names
 * into URIs for both the channel setup and the message paths.
 */
package com.torlano.radiolib.model;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torlano.radiolib.R;
import com.torlano.radiolib.activities.MainActivity;

import java.util.Map;
import java.util.Random;

public class RadioFcmListenerService extends FirebaseMessagingService {

    /**
     * Keys of the push data payload that onMessageReceived reads; all values arrive as strings.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_SOUND = "sound";
    private static final String EXTRA_BADGE = "badge";
    private static final String EXTRA_DO = "do";
    private static final String EXTRA_CHANNEL = "channel";
    private static final String EXTRA_USER = "user";
    /**
     * Used both to create the channel and to build notifications on O and later; changing it makes
     * the code create a new channel and leaves any channel under the old id in place.
     */
    private static final String channelId = "radio_push";

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; on older versions the sound is set on each
        // notification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {return;}
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            // Sound, importance, vibration and lock-screen visibility are set only on first
            // creation; the else branch touches only the name, so edits to those settings here do
            // not reach an existing channel through this code.
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, getString(R.string.channel_name_messages), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationChannel.setSound(getSoundFromName(this, "mess"),
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                .build());
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                // Notification channel already exists, update its name if necessary
                String name = getString(R.string.channel_name_messages);
                // The channel is re-registered only when the string resource now resolves to a
                // different label, for example under another locale.
                if (name != null && !name.contentEquals(notificationChannel.getName())) {
                    notificationChannel.setName(name);
                    notificationChannel.setDescription("");
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Null or empty tokens are ignored, and nothing is sent when no Model instance exists.
        if (token != null && !token.equals("")) {
            Model model = Model.getInstance();
            if (model != null) {
                model.apiUpdateToken(token);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        // Get information from the data payload
        String title = data.get(EXTRA_TITLE);
        String text = data.get(EXTRA_TEXT);
        String sSound = data.get(EXTRA_SOUND);
        String sBadge = data.get(EXTRA_BADGE);
        String sActionDo = data.get(EXTRA_DO);
        String sActionChannel = data.get(EXTRA_CHANNEL);
        String sActionUser = data.get(EXTRA_USER);

        // Text is mandatory: a payload without it is dropped before either branch runs.
        if (text == null || text.length() == 0) { return; }

        Model model = Model.getInstance();
        // A missing Model is treated like a backgrounded app, so the push still becomes a system
        // notification.
        if (model == null || !model.isAppInForeground() ) {
            if (title == null || title.length() == 0) {
                title = getApplicationContext().getString(R.string.app_name);
            }
            Uri soundUri = getSoundFromName(this, sSound);
            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top receives the intent
            // instead of a new instance being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("title", title);
            intent.putExtra("message", text);
            // Absent payload values are not put as extras, so the activity sees no extra rather
            // than a null one.
            if (sActionDo != null) {
                intent.putExtra("action", sActionDo);
            }
            if (sActionChannel != null) {
                intent.putExtra("channel", sActionChannel);
            }
            if (sActionUser != null) {
                intent.putExtra("user", sActionUser);
            }
            int notifId = 0;

            // Looks up the drawable named "notification" at run time; getIdentifier returns 0 when
            // no such resource exists.
            @SuppressLint("DiscouragedApi") int notificationIcon = getApplicationContext().getResources().getIdentifier("notification", "drawable", getApplicationContext().getPackageName());
            NotificationCompat.Builder notificationBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(this,channelId)
                        .setSmallIcon(notificationIcon)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(text);
                // The accent color is applied only on the O-and-later builder.
                notificationBuilder.setColor(getColor(R.color.radio_main_color));
            } else {
                notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(notificationIcon)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(text);
            }
            // Any failure while loading or decoding the launcher bitmap is swallowed, and the
            // notification is posted without a large icon.
            try {
                @SuppressLint("DiscouragedApi") int launcherIcon = getApplicationContext().getResources().getIdentifier("ic_launcher", "mipmap", getApplicationContext().getPackageName());
                Bitmap large_icon = BitmapFactory.decodeResource(getResources(), launcherIcon);
                notificationBuilder.setLargeIcon(large_icon);
            } catch (Throwable ignored) {
            }
            Random generator = new Random();
            // A random value in [0, Integer.MAX_VALUE) serves as both notification id and
            // PendingIntent request code, so separate pushes rarely replace each other and each
            // PendingIntent keeps its own extras instead of matching an earlier one.
            notifId = generator.nextInt(Integer.MAX_VALUE);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notifId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            notificationBuilder.setContentIntent(pendingIntent);
            // Before O the payload's sound is set per notification; from O onward the channel's
            // sound applies and the payload sound does not affect the notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationBuilder.setSound(soundUri);
            }
            notificationBuilder.setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(MainActivity.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notifId, notificationBuilder.build());
            }
            // The badge is touched only when the key is present; "5" sets 5, while a non-numeric
            // value such as "x" leaves badge at 0 and sets 0.
            if (sBadge != null) {
                int badge = 0;
                try {
                    badge = Integer.valueOf(sBadge);
                } catch (Exception ex) {
                }
                Model.setAppBadge(this, badge);
            }
        } else {
            // In the foreground, "wall" and "mess" pushes become broadcasts limited to this app's
            // package by setPackage; each is skipped when its channel or user value is empty.
            if ("wall".equals(sActionDo)) {
                if (sActionChannel != null && sActionChannel.length() > 0) {
                    // Send dedicated broadcast
                    Intent intent = new Intent();
                    intent.setAction(G.BROADCAST_PUSH_WALL);
                    intent.setPackage(this.getPackageName());
                    intent.putExtra("channel", sActionChannel);
                    sendBroadcast(intent);
                }
            } else if ("listen".equals(sActionDo)) {
                // Nothing to do for "listen" pushes while in foreground
            } else if ("mess".equals(sActionDo)) {
                if (sActionUser != null && sActionUser.length() > 0) {
                    // Send dedicated broadcast
                    Intent intent = new Intent();
                    intent.setAction(G.BROADCAST_PUSH_PRIVATE);
                    intent.setPackage(this.getPackageName());
                    intent.putExtra("text", text);
                    intent.putExtra("user", sActionUser);
                    sendBroadcast(intent);
                }
            } else {
                // Any other "do" value, including none, plays the mapped sound if one exists and
                // shows an in-app alert; the title may still be null here because the app-name
                // fallback runs only in the background branch.
                Uri soundUri = getSoundFromName(this, sSound);
                if (soundUri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
                    if (ringtone != null) {
                        ringtone.play();
                    }
                }
                if (model != null) {
                    model.dialogAlertPush(title, text);
                }
            }
        }
    }

    /**
     * Recognizes four names: "mess", "sent" and "tic" map to raw resources in this package, and
     * "default" maps to the system notification sound; any other, null or empty name yields null.
     */
    private Uri getSoundFromName(Context ctx, String sound) {
        Uri uri = null;
        if (sound != null && sound.length() > 0) {
            if ("mess".equals(sound)) {
                uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/mess");
            } else if ("sent".equals(sound)) {
                uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/sent");
            } else if ("tic".equals(sound)) {
                uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/tic");
            } else if ("default".equals(sound)) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        return uri;
    }
}
