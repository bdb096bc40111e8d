// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which is not served here.
// A result that completes once, with a value, an exception or a cancellation; listeners added
// before completion run on the completing thread, listeners added after it run at once.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

public class Task<TResult> {
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public synchronized boolean isSuccessful() {
        return complete && !canceled && exception == null;
    }

    /** The value of a successful task; throws while pending, and for a failed or cancelled task. */
    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (canceled) throw new CancellationException("Task was cancelled");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        return whenDone(() -> listener.onComplete(this));
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenDone(() -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    private Task<TResult> whenDone(Runnable action) {
        synchronized (this) {
            if (!complete) {
                waiting.add(action);
                return this;
            }
        }
        action.run();
        return this;
    }

    boolean finish(TResult value, Exception failure, boolean cancel) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) return false;
            complete = true;
            result = value;
            exception = failure;
            canceled = cancel;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : toRun) r.run();
        return true;
    }
}
