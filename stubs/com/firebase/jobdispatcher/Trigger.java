// Stand-in for Firebase JobDispatcher's Trigger (see GooglePlayDriver).
package com.firebase.jobdispatcher;

public final class Trigger {
    /** Runs as soon as the constraints allow. */
    public static final JobTrigger NOW = new JobTrigger(0, 0, true);

    private Trigger() {
    }

    /**
     * Runs no earlier than windowStart seconds from scheduling, once the constraints allow, and
     * by windowEnd seconds whether they allow it or not.
     */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0) throw new IllegalArgumentException("Window start can't be less than 0");
        if (windowEnd < windowStart) throw new IllegalArgumentException("Window end can't be less than window start");
        return new JobTrigger(windowStart, windowEnd, false);
    }
}
