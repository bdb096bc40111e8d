// Stand-in for Firebase JobDispatcher's GooglePlayDriver, which hands jobs to the Google Play
// services app (not on this machine). Here one scheduler per process keeps every job by its tag
// and runs it on the main thread, in its JobService (one instance per service class), at the
// start of its trigger window once its constraints hold (by the window's end whether they hold or
// not); a job that asks to be retried runs again after its retry strategy's backoff, a recurring
// one after its trigger again. Jobs do not outlive the process.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class GooglePlayDriver {
    static final Scheduler SCHEDULER = new Scheduler();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    void schedule(Job job) {
        SCHEDULER.post(() -> SCHEDULER.schedule(context, job));
    }

    void cancel(String tag) {
        SCHEDULER.post(() -> SCHEDULER.cancel(tag));
    }

    void cancelAll() {
        SCHEDULER.post(SCHEDULER::cancelAll);
    }

    static final class Scheduler {
        private static final String LOG_TAG = "JobDispatcher";
        /** How often a job whose constraints don't hold looks again. */
        private static final long RECHECK_MS = 30_000;

        private final Handler main = new Handler(Looper.getMainLooper());
        private final Map<String, Entry> entries = new HashMap<>();
        private final Map<Class<? extends JobService>, JobService> services = new HashMap<>();

        private final class Entry implements JobParameters {
            final Context context;
            final Job job;
            int retries;
            long deadline = -1;
            Runnable pending;
            boolean running;
            Bundle runExtras;

            Entry(Context context, Job job) {
                this.context = context;
                this.job = job;
            }

            @Override
            public String getTag() {
                return job.getTag();
            }

            @Override
            public Bundle getExtras() {
                return runExtras;
            }
        }

        void post(Runnable r) {
            main.post(r);
        }

        void schedule(Context context, Job job) {
            Entry existing = entries.get(job.getTag());
            if (existing != null) {
                if (!job.replaceCurrent) return;
                stop(existing);
            }
            Entry entry = new Entry(context, job);
            entries.put(job.getTag(), entry);
            planFromTrigger(entry);
        }

        void cancel(String tag) {
            Entry entry = entries.get(tag);
            if (entry != null) stop(entry);
        }

        void cancelAll() {
            for (Entry entry : new ArrayList<>(entries.values())) stop(entry);
        }

        /** From any thread; a job that is no longer running under these parameters is ignored. */
        void finished(JobParameters params, boolean needsReschedule) {
            post(() -> {
                if (!(params instanceof Entry)) return;
                Entry entry = (Entry) params;
                if (entries.get(entry.getTag()) != entry || !entry.running) return;
                done(entry, needsReschedule);
            });
        }

        private void planFromTrigger(Entry entry) {
            JobTrigger t = entry.job.trigger;
            long now = SystemClock.uptimeMillis();
            entry.deadline = t.immediate ? -1 : now + t.windowEnd * 1000L;
            plan(entry, t.windowStart * 1000L);
        }

        private void plan(final Entry entry, long delayMs) {
            entry.pending = () -> tryRun(entry);
            main.postDelayed(entry.pending, delayMs);
        }

        private void tryRun(Entry entry) {
            entry.pending = null;
            if (entries.get(entry.getTag()) != entry) return;
            long now = SystemClock.uptimeMillis();
            boolean pastDeadline = entry.deadline >= 0 && now >= entry.deadline;
            if (!pastDeadline && !constraintsHold(entry)) {
                plan(entry, entry.deadline >= 0 ? Math.min(RECHECK_MS, entry.deadline - now) : RECHECK_MS);
                return;
            }
            JobService service;
            try {
                service = serviceFor(entry);
            } catch (ReflectiveOperationException e) {
                Log.w(LOG_TAG, "Job " + entry.getTag() + " dropped: no service " + entry.job.service + ": " + e);
                entries.remove(entry.getTag());
                return;
            }
            entry.running = true;
            entry.runExtras = entry.job.getExtras() == null ? new Bundle() : new Bundle(entry.job.getExtras());
            if (!service.onStartJob(entry) && entry.running) done(entry, false);
        }

        private void done(Entry entry, boolean needsReschedule) {
            entry.running = false;
            if (needsReschedule) {
                entry.retries++;
                entry.deadline = -1;
                plan(entry, entry.job.retryStrategy.backoffMillis(entry.retries));
            } else if (entry.job.recurring) {
                entry.retries = 0;
                planFromTrigger(entry);
            } else {
                entries.remove(entry.getTag());
            }
        }

        private void stop(Entry entry) {
            entries.remove(entry.getTag());
            if (entry.pending != null) main.removeCallbacks(entry.pending);
            entry.pending = null;
            if (entry.running) {
                entry.running = false;
                JobService service = services.get(entry.job.service);
                if (service != null) service.onStopJob(entry);
            }
        }

        private JobService serviceFor(Entry entry) throws ReflectiveOperationException {
            JobService service = services.get(entry.job.service);
            if (service == null) {
                // The service is constructed by reflection here, so it need not be declared in the
                // manifest, unlike the library, where the Play services app can only bind a
                // JobService through its manifest entry; once made, the instance is kept for the
                // rest of the process and never gets onDestroy, unlike a bound Android service.
                java.lang.reflect.Constructor<? extends JobService> constructor = entry.job.service.getDeclaredConstructor();
                constructor.setAccessible(true);
                service = constructor.newInstance();
                service.start(entry.context);
                services.put(entry.job.service, service);
            }
            return service;
        }

        private static boolean constraintsHold(Entry entry) {
            for (int c : entry.job.constraints) {
                if (c == Constraint.ON_ANY_NETWORK && !networkConnected(entry.context)) return false;
            }
            return true;
        }

        private static boolean networkConnected(Context context) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                return info != null && info.isConnected();
            } catch (SecurityException e) {
                // Without ACCESS_NETWORK_STATE the state can't be known; the job runs.
                return true;
            }
        }
    }
}
