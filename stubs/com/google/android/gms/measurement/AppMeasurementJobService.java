// Stand-in for play-services-measurement's AppMeasurementJobService: a JobService with no jobs.
package com.google.android.gms.measurement;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class AppMeasurementJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
