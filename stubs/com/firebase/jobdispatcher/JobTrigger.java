// Stand-in for Firebase JobDispatcher's JobTrigger (see GooglePlayDriver): when a job may run,
// as a window in seconds from scheduling; an immediate trigger has no deadline.
package com.firebase.jobdispatcher;

public final class JobTrigger {
    final int windowStart;
    final int windowEnd;
    final boolean immediate;

    JobTrigger(int windowStart, int windowEnd, boolean immediate) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.immediate = immediate;
    }

    @Override
    public String toString() {
        return immediate ? "NOW" : "[" + windowStart + "s, " + windowEnd + "s]";
    }
}
