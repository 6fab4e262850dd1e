package com.torlano.radiolib.model;

import android.app.job.JobParameters;

import com.google.android.gms.measurement.AppMeasurementJobService;

/**
 * Calls platform methods through one fixed place so call sites stay short.
 */
public final class CompatHelper {

    public static int getColor(RadioFcmListenerService el, int id) {
        return el.getColor(id);
    }

    public static void finishJob(AppMeasurementJobService el, JobParameters params, boolean b) {
        el.jobFinished(params, b);
    }
}
