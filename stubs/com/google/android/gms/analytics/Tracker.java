// Stand-in for Google Analytics' Tracker (see GoogleAnalytics): keeps the screen name and adds it,
// with the tracking id, to every hit it sends; can report uncaught exceptions and the activities
// that start.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Context context;
    private final String trackingId;
    private String screenName;
    private ExceptionReporter exceptionReporter;
    private Application.ActivityLifecycleCallbacks activityTracking;

    Tracker(GoogleAnalytics analytics, Context context, String trackingId) {
        this.analytics = analytics;
        this.context = context;
        this.trackingId = trackingId;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (trackingId != null) hit.put("&tid", trackingId);
        if (screenName != null && !hit.containsKey("&cd")) hit.put("&cd", screenName);
        analytics.dispatch(hit);
    }

    /** Reports uncaught exceptions as fatal exception hits before the handler that was there. */
    public void enableExceptionReporting(boolean enable) {
        if (enable && exceptionReporter == null) {
            exceptionReporter = new ExceptionReporter(this, Thread.getDefaultUncaughtExceptionHandler(), context);
            Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
        } else if (!enable && exceptionReporter != null) {
            if (Thread.getDefaultUncaughtExceptionHandler() == exceptionReporter) {
                Thread.setDefaultUncaughtExceptionHandler(exceptionReporter.getDefaultHandler());
            }
            exceptionReporter = null;
        }
    }

    /** There is no advertising id on this stand-in's hits, so there is nothing to collect. */
    public void enableAdvertisingIdCollection(boolean enable) {
    }

    /** Sends a screen view, named after the activity, each time an activity starts. */
    public void enableAutoActivityTracking(boolean enable) {
        if (!(context instanceof Application)) return;
        Application app = (Application) context;
        if (enable && activityTracking == null) {
            activityTracking = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityStarted(Activity activity) {
                    Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
                    hit.put("&cd", activity.getClass().getName());
                    send(hit);
                }
                @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            };
            app.registerActivityLifecycleCallbacks(activityTracking);
        } else if (!enable && activityTracking != null) {
            app.unregisterActivityLifecycleCallbacks(activityTracking);
            activityTracking = null;
        }
    }
}
