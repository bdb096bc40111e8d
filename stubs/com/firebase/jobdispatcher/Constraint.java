// Stand-in for Firebase JobDispatcher's Constraint (the library is not served here; see
// GooglePlayDriver for how jobs run): conditions a job waits for before it runs.
package com.firebase.jobdispatcher;

public final class Constraint {
    /** Runs only while the device has a connected network. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
