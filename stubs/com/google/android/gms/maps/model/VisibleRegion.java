// Stand-in for Google Maps' VisibleRegion (see LatLng): the corners of what the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /** Bottom-left corner. */
    public final LatLng nearLeft;
    /** Top-right corner. */
    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
    }
}
