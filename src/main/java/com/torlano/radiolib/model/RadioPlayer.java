/*
 * Plays one radio channel at a time through one of three engines: the library AAC player for AAC
 * streams, the library MP3 player for MP3 streams, and Android's MediaPlayer for any other URL.
 * The public play, pause, resume and stop calls, and the callbacks of whichever engine is active,
 * set the shared isLoading and isPlaying flags and then call updatePlayStatus. That method
 * broadcasts the change inside the app, refreshes the home-screen widgets, and posts or removes
 * the ongoing player notification. Audio focus is requested before a stream starts and given up on
 * stop or completion; a focus loss pauses or stops playback, and a later gain resumes it. Pausing
 * the MediaPlayer arms a 30-second timer that stops everything unless playback resumes first.
 */
package com.torlano.radiolib.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.torlano.radiolib.R;
import com.torlano.radiolib.activities.MainActivity;
import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.MP3Player;
import com.spoledge.aacdecoder.PlayerCallback;

public class RadioPlayer {

    /**
     * play(RadioChannel) stops and clears the AAC and MP3 engines every time, but keeps this
     * MediaPlayer when the channel id is unchanged so it can be reset and reused.
     */
    private MediaPlayer mediaPlayer = null;
    private AACPlayer aacPlayer = null;
    private MP3Player mp3Player = null;
    /**
     * The notification builders read both flags; while isLoading is true the notification shows a
     * progress bar instead of the play button.
     */
    private boolean   isPlaying = false;
    private boolean   isLoading = false;

    /**
     * Reset by play(RadioChannel) and set after the first report through Model's apiSendPlay, so
     * each play(RadioChannel) call reports at most once, even when buffering stops and restarts.
     */
    private boolean playWasSent = false;

    /**
     * When null, updatePlayStatus removes the notification; the notification builders dereference
     * it, so they are only reached while it is set.
     */
    public RadioChannel channel = null;

    /**
     * Holds the application context (see the constructor), so the player can outlive any activity
     * that created it.
     */
    private Context context;

    private AudioManager audioManager = null;
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = null;
    /**
     * haveAudioFocus avoids repeated focus requests; didPauseDueToFocusLoss records that a focus
     * loss, not the user, stopped playback, and only that case resumes on AUDIOFOCUS_GAIN.
     */
    private boolean haveAudioFocus = false;
    private boolean didPauseDueToFocusLoss = false;

    /**
     * The last built notification; non-null means one has been posted, which
     * removePlayerNotification checks before cancelling.
     */
    private Notification notification = null;

    /**
     * notify, cancel and startForeground all use this id, so each update replaces the single
     * posted notification.
     */
    private static final int notificationId = 99;

    /**
     * Notification channel id for Android 8 and later; the channel is created once and looked up
     * on each update.
     */
    private static final String channelId = "radio_player";


    /**
     * Only stores the application context and the audio manager; no engine is built until a play
     * call.
     */
    public RadioPlayer(Context con) {
        context = con.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Switches to channel ch, or with null just tears down and clears the channel. It cancels the
     * idle timer, shuts down the old engines, resets the flags, picks an engine from the channel's
     * AAC or MP3 type, and starts an asynchronous load. isLoading is therefore true on return, and
     * the engine's callback later flips the state to playing. If setDataSource or prepareAsync
     * throws, isLoading stays false while the channel remains set.
     */
    public void play(RadioChannel ch) {
        // A pending idle stop left by an earlier pause must not fire into the new stream.
        stopTimer();
        if (mediaPlayer != null) {
            // The MediaPlayer is kept only when the new channel has the same id as the current
            // one. Any other channel, no new channel, or no current channel, releases it so a
            // fresh one is built below.
            if (channel == null || ch == null || channel.getId() != ch.getId()) {
                try {
                    mediaPlayer.stop();
                }
                catch(Exception ex) {}
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        // The library players are never reused; they are stopped and dropped on every switch.
        if (aacPlayer != null) {
            aacPlayer.stop();
            aacPlayer = null;
        }
        if (mp3Player != null) {
            mp3Player.stop();
            mp3Player = null;
        }
        isLoading = false;
        isPlaying = false;
        // Cleared so the new stream is reported once more when it starts.
        playWasSent = false;

        channel = ch;
        // An empty URL is treated like no stream: nothing starts, but the channel is still stored,
        // so the notification shows it idle with a play button.
        if (channel != null && channel.getUrl().length() > 0) {
            // The result of the request is not used here; the stream starts either way, and
            // haveAudioFocus stays false when the request is refused, so the next start asks
            // again.
            if (!haveAudioFocus) requestAudioFocus();
            if (channel.isAAC()) {
                if (aacPlayer == null) initAACPlayer();
                aacPlayer.playAsync(channel.getUrl());
                isLoading = true;
            }
            else
               if (channel.isMP3()) {
                   if (mp3Player == null) initMP3Player();
                   mp3Player.playAsync(channel.getUrl());
                   isLoading = true;
               }
                else {
                    // A kept player is reset to idle, the only state that takes a data source.
                    if (mediaPlayer == null) initMediaPlayer();
                    else mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(channel.getUrl());
                        mediaPlayer.prepareAsync();
                        isLoading = true;
                    } catch (Exception e) {
                    }
                }
        }
        updatePlayStatus();
    }

    /**
     * Pause behaves differently per engine. The MediaPlayer keeps its stream, can resume through
     * play(), and arms the 30-second stop timer. The AAC and MP3 engines are stopped and dropped
     * instead, so a later play() reloads the stream from the channel URL.
     */
    public void pause() {
        stopTimer();
        if (mediaPlayer != null) {
            try {
                // If pause throws IllegalStateException, the flags and the timer are left as they
                // were.
                mediaPlayer.pause();
                isPlaying = false;
                startTimer();
            }
            catch(IllegalStateException ex) {}
        }
        if (aacPlayer != null) {
            aacPlayer.stop();
            aacPlayer = null;
            isLoading = false;
            isPlaying = false;
        }
        if (mp3Player != null) {
            mp3Player.stop();
            mp3Player = null;
            isLoading = false;
            isPlaying = false;
        }
        updatePlayStatus();
    }

    /**
     * Resumes after a pause. A surviving MediaPlayer is restarted in place. With no MediaPlayer
     * held, for example after pause dropped an AAC or MP3 engine or completion released the
     * MediaPlayer, the stored channel is loaded again from scratch. With no channel, the call only
     * refreshes the status.
     */
    public void play() {
        stopTimer();
        if (mediaPlayer != null) {
            try {
                if (!haveAudioFocus) requestAudioFocus();
                mediaPlayer.start();
                isPlaying = true;
            }
            catch(IllegalStateException ex) {}
        }
        else
           if (channel != null) play(channel);
        updatePlayStatus();
    }

    /**
     * Full teardown: releases every engine and clears the channel, so updatePlayStatus removes the
     * notification and the foreground state, then gives up audio focus. The idle timer and a
     * permanent focus loss both end here.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (aacPlayer != null) {
            aacPlayer.stop();
            aacPlayer = null;
        }
        if (mp3Player != null) {
            mp3Player.stop();
            mp3Player = null;
        }
        isLoading = false;
        isPlaying = false;
        channel = null;
        updatePlayStatus();
        releaseAudioFocus();
    }

    public boolean isPlaying() { return isPlaying; }

    public boolean isLoading() { return isLoading; }

    /**
     * Every state change goes through here. The broadcast is limited to this package so only this
     * app's receivers see G.BROADCAST_PLAYING. The notification exists exactly while a channel is set.
     */
    private void updatePlayStatus() {
        Intent i = new Intent();
        i.setAction(G.BROADCAST_PLAYING);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
        updateWidgets();
        if (channel != null)
                setupPlayerNotification();
          else removePlayerNotification();
    }

    /**
     * Created lazily on the first pause; a Handler built without a looper argument binds to the
     * calling thread's looper, so the timed stop runs on that thread.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;
    private void startTimer() {
        if (timerHandler == null) timerHandler = new Handler();
        if (timerRunnable == null) {
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            };
        }
        // 30000 ms, that is 30 seconds paused before the player is stopped and the notification
        // removed. Pause and both play methods call stopTimer first, so only the latest pause
        // counts.
        timerHandler.postDelayed(timerRunnable, 30000);
    }

    /**
     * Does nothing before the first pause, when neither object exists yet.
     */
    private void stopTimer() {
        if (timerHandler != null && timerRunnable != null)
            timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Builds the MediaPlayer and wires its listeners to the shared flags; the listeners act on the
     * mediaPlayer field rather than on their argument.
     */
    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            isPlaying = false;
            isLoading = false;
            mediaPlayer = new MediaPlayer();
            // The music stream, matching the stream named in the focus request.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    isLoading = false;
                    // Playback starts as soon as preparation ends, so play(RadioChannel) needs no
                    // further call.
                    mediaPlayer.start();
                    isPlaying = true;
                    updatePlayStatus();
                    if (!playWasSent) {
                        Model.getInstance().apiSendPlay(channel);
                        playWasSent = true;
                    }
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {}
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // A buffering stall shows as loading, so the notification swaps the play
                    // button for the progress bar until buffering ends; other info codes only
                    // refresh the status.
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        isPlaying = false;
                        isLoading = true;
                    }
                    else
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            isPlaying = true;
                            isLoading = false;
                        }
                    updatePlayStatus();
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    isLoading = false;
                    isPlaying = false;
                    // The player is released and the field cleared, so play() builds a new one
                    // for the stored channel. After an error stop() is refused, which is ignored.
                    try {
                        mediaPlayer.stop();
                    }
                    catch(Exception ex) {}
                    mediaPlayer.release();
                    mediaPlayer = null;
                    // Focus is given up when a stream ends; a later play() asks again because
                    // haveAudioFocus is now false.
                    releaseAudioFocus();
                    // The channel is still set, so the notification stays up, showing a play
                    // button.
                    updatePlayStatus();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // resets state, releases the player and drops focus.
                    updatePlayStatus();
                    return false;
                }
            });
            mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText (MediaPlayer mp, TimedText text) { }
            });
        }
    }

    /**
     * Builds the AAC engine and maps its callbacks onto the shared flags; the MP3 engine below
     * uses the same logic.
     */
    private void initAACPlayer() {
        if (aacPlayer == null) {
            aacPlayer = new AACPlayer(
                new PlayerCallback() {
                    public void playerStarted() {
                        isLoading = false;
                        isPlaying = true;
                        updatePlayStatus();
                    }
                    // The parameter isPlaying hides the field, so the field is written as
                    // RadioPlayer.this.isPlaying. The first feed that reports playing sends the
                    // play report. After that, only a change between playing and not playing
                    // triggers an update. For example, starting from not playing, feeds of true,
                    // true, false, true update on the first, third and fourth calls.
                    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
                        if (isPlaying && !playWasSent) {
                            Model.getInstance().apiSendPlay(channel);
                            playWasSent = true;
                        }
                        if (isPlaying && !RadioPlayer.this.isPlaying) {
                            isLoading = false;
                            RadioPlayer.this.isPlaying = true;
                            updatePlayStatus();
                        }
                        else
                            if (!isPlaying && RadioPlayer.this.isPlaying) {
                                isLoading = true;
                                RadioPlayer.this.isPlaying = false;
                                updatePlayStatus();
                            }
                    }

                    // Stop and error both end in the idle state; the engine object stays in its
                    // field until pause, play or stop drops it.
                    public void playerStopped(int perf) {
                        isLoading = false;
                        isPlaying = false;
                        updatePlayStatus();
                    }

                    public void playerException(Throwable t) {
                        isLoading = false;
                        isPlaying = false;
                        updatePlayStatus();
                    }
                    public void playerAudioTrackCreated(AudioTrack atrack) {}
                    public void playerMetadata(String key, String value) {}
                }
            );
            // HTTP response codes of the stream are not checked, and the audio buffer is sized at
            // 1500 ms.
            aacPlayer.setResponseCodeCheckEnabled(false);
            aacPlayer.setAudioBufferCapacityMs(1500);
        }
    }

    /**
     * Same setup as initAACPlayer, applied to the MP3 engine, with an identical set of callbacks.
     */
    private void initMP3Player() {
        if (mp3Player == null) {
            mp3Player = new MP3Player(
                    new PlayerCallback() {
                        public void playerStarted() {
                            isLoading = false;
                            isPlaying = true;
                            updatePlayStatus();
                        }
                        // Same hidden-parameter handling and change detection as the AAC callback.
                        public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
                            if (isPlaying && !playWasSent) {
                                Model.getInstance().apiSendPlay(channel);
                                playWasSent = true;
                            }
                            if (isPlaying && !RadioPlayer.this.isPlaying) {
                                isLoading = false;
                                RadioPlayer.this.isPlaying = true;
                                updatePlayStatus();
                            }
                            else
                            if (!isPlaying && RadioPlayer.this.isPlaying) {
                                isLoading = true;
                                RadioPlayer.this.isPlaying = false;
                                updatePlayStatus();
                            }
                        }

                        public void playerStopped(int perf) {
                            isLoading = false;
                            isPlaying = false;
                            updatePlayStatus();
                        }

                        public void playerException(Throwable t) {
                            isLoading = false;
                            isPlaying = false;
                            updatePlayStatus();
                        }
                        public void playerAudioTrackCreated(AudioTrack atrack) {}
                        public void playerMetadata(String key, String value) {}
                    }
            );
            mp3Player.setResponseCodeCheckEnabled(false);
            mp3Player.setAudioBufferCapacityMs(1500);
        }
    }

    /**
     * Sends the standard widget update broadcast to RadioWidgetProvider with the ids of every
     * widget this app has placed for that provider, so each widget redraws with the current state.
     * With no widgets placed, the ids array is empty and the broadcast is still sent.
     */
    private void updateWidgets() {
        Intent intent = new Intent(context, RadioWidgetProvider.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context.getApplicationContext())
                .getAppWidgetIds(new ComponentName(context.getApplicationContext(), RadioWidgetProvider.class));
        for (int i = 0; i < ids.length; i++) {
            AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetInfo(ids[i]);
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Used below Android 8. The notification object is built once and then reused; each call
     * replaces its contentView with a freshly filled layout, posts it again under the same id, and
     * asks the service held by Model to run in the foreground with it.
     */
    private void setupPlayerNotificationOLD() {
        if (notification == null) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(context.getApplicationContext().getResources().getIdentifier("notification", "drawable", context.getApplicationContext().getPackageName()));
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);
            notification = mBuilder.build();
        }
        RemoteViews notifView = null;
        if (notification != null) {
            notifView = new RemoteViews(context.getPackageName(), R.layout.notification);
            Bitmap bitmap = Model.getInstance().bitmapOfChannel(channel);
            if (bitmap != null) notifView.setImageViewBitmap(R.id.notif_icon_radio, bitmap);
            else notifView.setImageViewResource(R.id.notif_icon_radio, R.mipmap.ic_launcher);

            notifView.setTextViewText(R.id.notif_title, channel.getLocalName());

                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setPackage(context.getPackageName());
                notificationIntent.putExtra("action", "");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                           Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentPendingIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
                notifView.setOnClickPendingIntent (R.id.notif_icon_radio, contentPendingIntent);

                // While loading, the play button is hidden and gets no intent; otherwise it shows
                // pause while playing and play while idle, and both send G.BROADCAST_PLAY.
                if (isLoading()) {
                    notifView.setViewVisibility(R.id.notif_progress_bar, View.VISIBLE);
                    notifView.setViewVisibility(R.id.notif_btn_play, View.GONE);
                }
                else {
                    notifView.setViewVisibility(R.id.notif_progress_bar, View.GONE);
                    notifView.setViewVisibility(R.id.notif_btn_play, View.VISIBLE);
                    if (isPlaying) notifView.setImageViewResource(R.id.notif_btn_play, R.drawable.button_pause);
                        else notifView.setImageViewResource(R.id.notif_btn_play, R.drawable.button_play);
                    Intent playIntent = new Intent();
                    playIntent.setAction(G.BROADCAST_PLAY);
                    playIntent.setPackage(context.getPackageName());
                    PendingIntent ppi = PendingIntent.getBroadcast(context, 0, playIntent, 0);
                    notifView.setOnClickPendingIntent(R.id.notif_btn_play,ppi);
                }

            // Every broadcast intent uses request code 0 but a different action, so each gets its
            // own PendingIntent.
            Intent prevIntent = new Intent();
            prevIntent.setAction(G.BROADCAST_PREVIOUS);
            prevIntent.setPackage(context.getPackageName());
            PendingIntent ppreviPendingIntent = PendingIntent.getBroadcast(context, 0, prevIntent, 0);
            notifView.setOnClickPendingIntent(R.id.notif_btn_aftward,ppreviPendingIntent);

            Intent nextIntent = new Intent();
            nextIntent.setAction(G.BROADCAST_NEXT);
            nextIntent.setPackage(context.getPackageName());
            PendingIntent pnextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
            notifView.setOnClickPendingIntent(R.id.notif_btn_forward, pnextPendingIntent);

            Intent closeIntent = new Intent();
            closeIntent.setAction(G.BROADCAST_CLOSE_NOTIF);
            closeIntent.setPackage(context.getPackageName());
            PendingIntent pcloselPendingIntent = PendingIntent.getBroadcast(context, 0, closeIntent, 0);
            notifView.setOnClickPendingIntent(R.id.notif_btn_close,pcloselPendingIntent);
        }
        // Failures from notify and from startForeground are swallowed and leave the player state
        // unchanged.
        if (notification != null) {
            notification.contentView = notifView;

            NotificationManager notificationManager = null;
            try {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.notify(notificationId, notification);
            } catch (Exception ex) {
            }

            if (Model.getInstance() != null && Model.getInstance().radioService != null) {
                try {
                    Model.getInstance().radioService.startForeground(notificationId, notification);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Used on Android 8 and later, where a notification must name a channel. It creates the
     * channel on first use, then fills the custom layout with the station bitmap or the launcher
     * icon, the channel name and the buttons. Each call builds a new notification, and the shared
     * id makes it replace the posted one. It needs channel to be set, which updatePlayStatus
     * checks before calling it.
     */
    private void setupPlayerNotification26() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        // Channel settings are fixed at creation: no sound, lights, vibration or badge, and
        // visible on the lock screen. Later calls find the existing channel and leave it as it is.
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelId, context.getString(R.string.channel_name_radio_player), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        RemoteViews notifLayout = new RemoteViews(context.getPackageName(), R.layout.notification);
        Bitmap bitmap = Model.getInstance().bitmapOfChannel(channel);
        if (bitmap != null) notifLayout.setImageViewBitmap(R.id.notif_icon_radio, bitmap);
        else notifLayout.setImageViewResource(R.id.notif_icon_radio, R.mipmap.ic_launcher);
        notifLayout.setTextViewText(R.id.notif_title, channel.getLocalName());
        // Clears any click action on the layout background, so only the icon and the buttons
        // respond.
        notifLayout.setOnClickPendingIntent(R.id.notif_player_background, null);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setPackage(context.getPackageName());
        // Opens MainActivity with action listen and the channel id as a string; CLEAR_TOP together
        // with SINGLE_TOP delivers the intent to a running instance instead of stacking a new one.
        notificationIntent.putExtra("action", "listen");
        notificationIntent.putExtra("channel",""+channel.getId());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT lets the extras follow the current channel, since the request code
        // and target stay the same between calls; Android 12 and later require a mutability flag,
        // and IMMUTABLE is the one set.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);
        notifLayout.setOnClickPendingIntent(R.id.notif_icon_radio, contentPendingIntent);

        if (isLoading()) {
            notifLayout.setViewVisibility(R.id.notif_progress_bar, View.VISIBLE);
            notifLayout.setViewVisibility(R.id.notif_btn_play, View.GONE);
        }
        else {
            notifLayout.setViewVisibility(R.id.notif_progress_bar, View.GONE);
            notifLayout.setViewVisibility(R.id.notif_btn_play, View.VISIBLE);
            if (isPlaying) notifLayout.setImageViewResource(R.id.notif_btn_play, R.drawable.button_pause);
            else notifLayout.setImageViewResource(R.id.notif_btn_play, R.drawable.button_play);
            Intent playIntent = new Intent();
            playIntent.setAction(G.BROADCAST_PLAY);
            playIntent.setPackage(context.getPackageName());
            // The broadcast intents carry no extras, so beyond the Android 12 mutability flag no
            // flags are set.
            flags = 0;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent ppi = PendingIntent.getBroadcast(context, 0, playIntent, flags);
            notifLayout.setOnClickPendingIntent(R.id.notif_btn_play,ppi);
        }

        Intent prevIntent = new Intent();
        prevIntent.setAction(G.BROADCAST_PREVIOUS);
        prevIntent.setPackage(context.getPackageName());
        flags = 0;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent ppreviPendingIntent = PendingIntent.getBroadcast(context, 0, prevIntent, flags);
        notifLayout.setOnClickPendingIntent(R.id.notif_btn_aftward,ppreviPendingIntent);

        Intent nextIntent = new Intent();
        nextIntent.setAction(G.BROADCAST_NEXT);
        nextIntent.setPackage(context.getPackageName());
        flags = 0;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pnextPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, flags);
        notifLayout.setOnClickPendingIntent(R.id.notif_btn_forward, pnextPendingIntent);

        Intent closeIntent = new Intent();
        closeIntent.setAction(G.BROADCAST_CLOSE_NOTIF);
        closeIntent.setPackage(context.getPackageName());
        flags = 0;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pcloselPendingIntent = PendingIntent.getBroadcast(context, 0, closeIntent, flags);
        notifLayout.setOnClickPendingIntent(R.id.notif_btn_close,pcloselPendingIntent);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        // The small icon is looked up by resource name at run time.
        mBuilder.setSmallIcon(context.getApplicationContext().getResources().getIdentifier("notification", "drawable", context.getApplicationContext().getPackageName()));
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setPackage(context.getPackageName());
        resultIntent.putExtra("action", "listen");
        resultIntent.putExtra("channel",""+channel.getId());
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        // Request code 1 keeps this content intent apart from the icon intent built above with
        // code 0, although both target MainActivity with the same extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 1, resultIntent, flags);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        // The custom layout serves only as the expanded view; the collapsed view is the standard
        // one built from the icon, the text and the large icon.
        mBuilder.setCustomBigContentView(notifLayout);
        mBuilder.setContentText(channel.getLocalName());
        if (bitmap != null) mBuilder.setLargeIcon(bitmap);
        notification = mBuilder.build();
        if (notification != null) {

            try {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null)
                    notificationManager.notify(notificationId, notification);
            } catch (Exception ex) {
            }

            // startForeground gets the same id and object as notify, so the service's foreground
            // notification is this one.
            if (Model.getInstance() != null && Model.getInstance().radioService != null) {
                try {
                    Model.getInstance().radioService.startForeground(notificationId, notification);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Picks the builder by platform level: Android 8 (API 26) and later need the channel-based
     * version.
     */
    public void setupPlayerNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setupPlayerNotification26();
        else setupPlayerNotificationOLD();
    }

    /**
     * Cancels the posted notification only if one was built. Whenever Model holds a service, it
     * also asks that service to leave the foreground state and remove its notification.
     */
    public void removePlayerNotification() {
        NotificationManager notificationManager = null;
        if (notification != null) {
            try {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) notificationManager.cancel(notificationId);
            } catch (Exception ex) {}
            notification = null;
        }

        if (Model.getInstance() != null && Model.getInstance().radioService != null) {
            try {
                Model.getInstance().radioService.stopForeground(true);
            } catch (Exception ex) {}
        }
    }

    /**
     * Null before the first notification and after removePlayerNotification.
     */
    public Notification getPlayerNotification() { return notification; }

    /**
     * Asks for lasting music focus with a listener created on first use and then reused, so
     * abandonAudioFocus refers to the same listener. Returns true, and sets haveAudioFocus, only
     * when the request is granted.
     */
    private boolean requestAudioFocus() {
        if (onAudioFocusChangeListener == null) onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // A duckable loss is handled like a short loss: playback pauses instead of
                // lowering its volume. Pausing the MediaPlayer arms the 30-second timer, so a loss
                // longer than that ends in stop.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    if (isPlaying()) {
                        didPauseDueToFocusLoss = true;
                        pause();
                    }
                    haveAudioFocus = false;
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)  {
                    if (isPlaying()) {
                        didPauseDueToFocusLoss = true;
                        pause();
                    }
                    haveAudioFocus = false;
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // A permanent loss stops playback and clears the channel; if a gain still
                    // arrives, play() finds no channel and only refreshes the status.
                    if (isPlaying()) {
                        didPauseDueToFocusLoss = true;
                        stop();
                    }
                    haveAudioFocus = false;
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Resumes only playback that a focus loss interrupted; after a user pause the
                    // flag is false, so playback stays paused.
                    if (didPauseDueToFocusLoss && !isPlaying()) play();
                    haveAudioFocus = true;
                    didPauseDueToFocusLoss = false;
                }
            }
        };
        if (audioManager.requestAudioFocus(onAudioFocusChangeListener,
                                           // Use the music stream.
                                           AudioManager.STREAM_MUSIC,
                                           // Request permanent focus.
                                           AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            haveAudioFocus = true;
            return true;
        }
        else return false;
    }

    /**
     * Clears haveAudioFocus first, so the next start asks again even if abandoning fails; with no
     * listener yet, focus was never requested and true is returned.
     */
    private boolean releaseAudioFocus() {
        haveAudioFocus = false;
        if (onAudioFocusChangeListener != null) {
            return audioManager.abandonAudioFocus(onAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return true;
    }

}
