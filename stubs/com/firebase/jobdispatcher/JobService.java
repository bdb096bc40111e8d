// Stand-in for Firebase JobDispatcher's JobService (see GooglePlayDriver): the service a job runs
// in. onStartJob returns true while work goes on elsewhere, which then ends with jobFinished;
// onStopJob is called when a running job is cancelled or replaced.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /** Ends a job that onStartJob left running; needsReschedule retries it after its backoff. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        GooglePlayDriver.SCHEDULER.finished(job, needsReschedule);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void start(Context context) {
        attachBaseContext(context);
        onCreate();
    }
}
