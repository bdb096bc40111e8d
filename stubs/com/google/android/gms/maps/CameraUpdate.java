// Stand-in for Google Maps' CameraUpdate (see CameraUpdateFactory): a move of the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition from(CameraPosition current);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
