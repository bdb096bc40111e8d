// Stand-in for Firebase JobDispatcher's RetryStrategy (see GooglePlayDriver): how long a job that
// asks to be retried waits before its next run.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    /** 30 s, doubling each retry, up to an hour. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
    /** 30 s more each retry, up to an hour. */
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    private final int policy;
    private final int initialBackoff;
    private final int maximumBackoff;

    RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        this.policy = policy;
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    /** The wait, in milliseconds, before retry number {@code retry} (1 for the first). */
    long backoffMillis(int retry) {
        double seconds = policy == RETRY_POLICY_LINEAR
                ? (double) initialBackoff * retry
                : initialBackoff * Math.pow(2, retry - 1);
        return (long) (Math.min(seconds, maximumBackoff) * 1000);
    }
}
