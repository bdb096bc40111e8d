// Stand-in for Google Analytics' StandardExceptionParser (see GoogleAnalytics): describes an
// exception by its root cause, the frame it was thrown from (preferring the app's own packages)
// and the thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {
    private final List<String> packages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        packages.add(context.getPackageName());
        if (additionalPackages != null) packages.addAll(additionalPackages);
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        StackTraceElement[] frames = cause.getStackTrace();
        StackTraceElement frame = frames.length > 0 ? frames[0] : null;
        for (StackTraceElement candidate : frames) {
            if (isOwn(candidate.getClassName())) {
                frame = candidate;
                break;
            }
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        if (frame != null) {
            description.append(" (@").append(frame.getClassName()).append(':')
                    .append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append(')');
        }
        if (threadName != null) description.append(" {").append(threadName).append('}');
        return description.toString();
    }

    private boolean isOwn(String className) {
        for (String p : packages) if (className.startsWith(p)) return true;
        return false;
    }
}
