/*
 * Runs an unbound background service that registers itself on the shared Model while alive and
 * clears that link when destroyed, so the model holds a reference only while the service exists. A
 * static check lists running services to answer the same question from any Context.
 */
package com.torlano.radiolib.model;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class RadioService extends Service {
    private static final int notificationId = 99;
    private Model model;

    @Override
    public void onCreate() {
        super.onCreate();
        model = Model.getInstance(this);
        model.radioService = this;
    }

    @Override
    public void onDestroy() {
        if (model != null)
            model.radioService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
            try {
                // Matches services by class name. Any exception from the system call is swallowed
                // and reported as not running.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
            } catch (Exception ex) {
            }
        }
        return false;
    }

    public static boolean isRunning(Context context) {
        return isServiceRunning(context, RadioService.class);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (model != null) {
            // Removes notification 99 when the app's task is removed, for example when it is
            // swiped from recents.
            NotificationManager nm = (NotificationManager)model.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(notificationId);
            }
        }
        super.onTaskRemoved(rootIntent);
    }
}
