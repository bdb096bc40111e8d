// Stand-in for Google Play services' Api: names one API a GoogleApiClient connects to, with the
// check that tells whether the device can serve it.
package com.google.android.gms.common.api;

import android.content.Context;

public final class Api {
    /** Whether the device can serve this API. */
    public interface Availability {
        boolean isAvailable(Context context);
    }

    private final String name;
    private final Availability availability;

    public Api(String name, Availability availability) {
        this.name = name;
        this.availability = availability;
    }

    boolean isAvailable(Context context) {
        return availability.isAvailable(context);
    }

    @Override
    public String toString() {
        return name;
    }
}
