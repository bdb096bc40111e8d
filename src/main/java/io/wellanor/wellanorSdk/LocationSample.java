/*
 * Converts an Android Location into the shape Gson writes as lat, lng and created_at, with the fix
 * time formatted by DateUtil.
 */
package io.wellanor.wellanorSdk;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

final class LocationSample {
    /**
     * Latitude.
     */
    @SerializedName("lat")
    double latitude;

    /**
     * Longitude.
     */
    @SerializedName("lng")
    double longitude;

    /**
     * Time of the update.
     */
    @SerializedName("created_at")
    String createdAt;

    LocationSample(final Location location) {
      latitude = location.getLatitude();
      longitude = location.getLongitude();
      // Location.getTime is the time of the fix in milliseconds since the epoch, not the time this
      // sample is built.
      createdAt = DateUtil.formatTimestamp(location.getTime());
    }
}
