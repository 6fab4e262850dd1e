/*
 * Static helpers that forward a color lookup to the FCM listener service and a job completion,
 * with its reschedule flag, to the measurement job service.
 */
package com.torlano.radiolib.model;

import android.app.job.JobParameters;

import com.google.android.gms.measurement.AppMeasurementJobService;

public final class CompatHelper {

    public static int getColor(RadioFcmListenerService service, int id) {
        return service.getColor(id);
    }

    public static void finishJob(AppMeasurementJobService service, JobParameters params, boolean wantsReschedule) {
        service.jobFinished(params, wantsReschedule);
    }
}
