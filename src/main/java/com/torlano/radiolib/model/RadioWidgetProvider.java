/*
 * Redraws each home-screen or lock-screen widget instance from the shared Model's player state.
 * For every widget id it picks the keyguard or normal layout and wires the play, previous and next
 * buttons to package-scoped broadcasts. On the normal layout it also makes the icon open the main
 * activity. It then shows a progress bar or a play/pause button, plus the current channel's name
 * and asset image. It falls back to a default icon and title when there is no model, no channel or
 * no image name, or when the image fails to load.
 */
package com.torlano.radiolib.model;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.torlano.radiolib.R;
import com.torlano.radiolib.activities.MainActivity;

import java.io.InputStream;

public class RadioWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for(int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            AppWidgetManager manager = AppWidgetManager.getInstance(context.getApplicationContext());
            manager.getAppWidgetInfo(appWidgetId);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // Hosts that omit the category option give -1, which counts as a normal home-screen
            // widget.
            boolean keyGuard = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
            // A null model is handled by the final else branch, which draws the default icon and
            // title.
            Model model = Model.getInstance();
            int layout = keyGuard ? R.layout.keyguard : R.layout.widget;
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);

            Intent playIntent = new Intent();
            playIntent.setAction(G.BROADCAST_PLAY);
            playIntent.setPackage(context.getPackageName());
            // All three broadcasts use request code 0 but still get distinct PendingIntents,
            // because their actions differ and actions take part in intent matching.
            PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);
            views.setOnClickPendingIntent(R.id.wi_btn_play, pendingPlayIntent);

            Intent previousIntent = new Intent();
            previousIntent.setAction(G.BROADCAST_PREVIOUS);
            previousIntent.setPackage(context.getPackageName());
            PendingIntent pendingPreviousIntent = PendingIntent.getBroadcast(context, 0, previousIntent, 0);
            views.setOnClickPendingIntent(R.id.wi_btn_aftward, pendingPreviousIntent);

            Intent nextIntent = new Intent();
            nextIntent.setAction(G.BROADCAST_NEXT);
            nextIntent.setPackage(context.getPackageName());
            PendingIntent pendingNextIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
            views.setOnClickPendingIntent(R.id.wi_btn_forward, pendingNextIntent);

            // Attach an on-click listener to the icon
            if (!keyGuard) {
                Intent openAppIntent = new Intent(context, MainActivity.class);
                openAppIntent.setPackage(context.getPackageName());
                openAppIntent.putExtra("action", "");
                // These flags bring an existing MainActivity to the front instead of stacking a
                // new copy.
                openAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 0, openAppIntent, 0);
                views.setOnClickPendingIntent(R.id.wi_icon_radio, pendingAppIntent);
            }

            if (model != null) {
                // While loading, the progress bar replaces the play button, so the two are never
                // visible together.
                if (model.player.isLoading()) {
                    views.setViewVisibility(R.id.wi_progress_bar, View.VISIBLE);
                    views.setViewVisibility(R.id.wi_btn_play, View.GONE);
                } else {
                    views.setViewVisibility(R.id.wi_progress_bar, View.GONE);
                    views.setViewVisibility(R.id.wi_btn_play, View.VISIBLE);
                    // The play button's image reflects the player state: pause while playing, play
                    // otherwise.
                    if (model.player.isPlaying())
                        views.setImageViewResource(R.id.wi_btn_play, R.drawable.button_pause);
                    else
                        views.setImageViewResource(R.id.wi_btn_play, R.drawable.button_play);
                }

                if (model.player.channel != null) {
                    views.setTextViewText(R.id.wi_title, model.player.channel.getLocalName());

                    RadioChannel channel = model.player.channel;
                    if (channel.getImage() != null && channel.getImage().length() > 0) {
                        Bitmap bmp = null;
                        try {
                            String icon = channel.getImage() + (keyGuard && context.getApplicationContext().getResources().getDisplayMetrics().density > 1 ? "@2x" : "") + ".png";
                            // Images live under a per-country asset folder supplied by the model.
                            // Any failure to open or decode the file leaves bmp null.
                            InputStream is = context.getAssets().open(model.getAssetPathOfRadioImagesForCountry(channel.getCountry()) + icon);
                            bmp = BitmapFactory.decodeStream(is);
                            is.close();
                        } catch (Throwable t) {
                        }
                        // A failed load falls back to the same default icon as a channel without
                        // an image.
                        if (bmp != null)
                            views.setImageViewBitmap(R.id.wi_icon_radio, bmp);
                        else
                        if (keyGuard)
                            views.setImageViewResource(R.id.wi_icon_radio, R.drawable.icon_background);
                        else
                            views.setImageViewResource(R.id.wi_icon_radio, R.mipmap.ic_launcher);
                    } else {
                        if (keyGuard)
                            views.setImageViewResource(R.id.wi_icon_radio, R.drawable.icon_background);
                        else
                            views.setImageViewResource(R.id.wi_icon_radio, R.mipmap.ic_launcher);
                    }
                } else {
                    if (keyGuard)
                        views.setImageViewResource(R.id.wi_icon_radio, R.drawable.icon_background);
                    else
                        views.setImageViewResource(R.id.wi_icon_radio, R.mipmap.ic_launcher);
                    // Without a channel, the title falls back to the fixed app name.
                    views.setTextViewText(R.id.wi_title, "RadioChat");
                }
            } else {
                if (keyGuard)
                    views.setImageViewResource(R.id.wi_icon_radio, R.drawable.icon_background);
                else
                    views.setImageViewResource(R.id.wi_icon_radio, R.mipmap.ic_launcher);
                // Uses the same default icon and title as the no-channel case.
                views.setTextViewText(R.id.wi_title, "RadioChat");
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * This class keeps no per-widget state, so deleting a widget needs no work here.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

}
