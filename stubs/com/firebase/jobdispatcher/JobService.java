package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher's job service base (firebase-jobdispatcher is not served
 * here): a started intent runs the job through onStartJob, and stopping the service calls
 * onStopJob.
 */
public abstract class JobService extends Service {

    private JobParameters current;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        // The tag is the intent's action or class name; the library's comes from the scheduled
        // job.
        current = new JobParameters(intent != null && intent.getAction() != null ? intent.getAction() : getClass().getName(), extras);
        if (!onStartJob(current)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (current != null) {
            onStopJob(current);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
