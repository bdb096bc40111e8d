/*
 * Request body for the batch location upload, serialized by Gson as an object with a "locations"
 * array.
 */
package io.wellanor.wellanorSdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class LocationBatch {
    @SerializedName("locations")
    List<LocationSample> locations;

    LocationBatch(List<LocationSample> locations) {
        // Copies the list, so later changes to the caller's list do not change the batch.
        this.locations = new ArrayList<>(locations);
    }
}
