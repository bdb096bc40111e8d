// Stand-in for Google Analytics' ExceptionReporter (see GoogleAnalytics): an uncaught-exception
// handler that sends a fatal exception hit, then passes the exception on to the handler before it.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final StandardExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.defaultHandler = originalHandler;
        this.parser = new StandardExceptionParser(context, null);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(parser.getDescription(thread == null ? null : thread.getName(), throwable))
                .setFatal(true)
                .build());
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, throwable);
    }

    Thread.UncaughtExceptionHandler getDefaultHandler() {
        return defaultHandler;
    }
}
