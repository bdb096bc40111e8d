// Stand-in for Google Play services' LocationServices (the fused location provider lives in the
// Play services app, which is not on this machine); its client works on Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    /** Served when the device has a location service. */
    public static final Api API = new Api("LocationServices.API",
            context -> context.getSystemService(Context.LOCATION_SERVICE) != null);

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
