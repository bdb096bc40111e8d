// Stand-in for Google Maps' Projection (see GoogleMap): the mapping, at one camera position and
// view size, between screen pixels and coordinates, in the Web Mercator projection (the world is
// 256 dp wide at zoom 0 and doubles with each zoom level).
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        this.width = width;
        this.height = height;
        this.centreX = worldX(camera.target.longitude);
        this.centreY = worldY(camera.target.latitude);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(0, height), fromScreenLocation(width, 0));
    }

    PointF toScreenLocation(LatLng point) {
        double dx = worldX(point.longitude) - centreX;
        // The shorter way round the world.
        if (dx > worldSize / 2) dx -= worldSize;
        if (dx < -worldSize / 2) dx += worldSize;
        return new PointF((float) (width / 2.0 + dx), (float) (height / 2.0 + worldY(point.latitude) - centreY));
    }

    LatLng fromScreenLocation(float x, float y) {
        double wx = centreX + x - width / 2.0;
        double wy = Math.max(0, Math.min(worldSize, centreY + y - height / 2.0));
        double n = Math.PI - 2.0 * Math.PI * wy / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), wx / worldSize * 360.0 - 180.0);
    }

    double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
