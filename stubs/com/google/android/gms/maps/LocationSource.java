// Stand-in for Google Maps' LocationSource (see GoogleMap): where the my-location layer gets its
// fixes; the map activates it while the layer is on and the map is shown.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
