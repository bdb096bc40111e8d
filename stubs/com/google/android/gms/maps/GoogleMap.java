// Stand-in for Google Maps' GoogleMap (the Maps SDK needs the Play services app, not on this
// machine; its tile renderer is replaced by MapView's plain drawing). The map behind a MapView:
// keeps the camera, the markers and the open info window, the my-location layer and its
// LocationSource, and the listeners the view reports clicks and camera moves to. Main thread only.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Owner {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        /** True when the click is handled; otherwise the camera moves to the user's location. */
        boolean onMyLocationButtonClick();
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final UiSettings uiSettings;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    final List<Marker> markers = new ArrayList<>();
    Marker infoWindowMarker;
    Location myLocation;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private boolean sourceActive;
    OnMapClickListener mapClickListener;
    OnMapLongClickListener mapLongClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnCameraIdleListener cameraIdleListener;

    private final LocationSource.OnLocationChangedListener onLocation = location -> {
        myLocation = location;
        redraw();
    };

    GoogleMap(MapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view::onControlsChanged);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.from(camera));
        cameraIdle();
    }

    /** Moves at once: this plain map has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        redraw();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * No location permission is checked here, whereas the Maps SDK throws SecurityException when
     * the layer is turned on without fine or coarse location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled && view.isAttachedToWindow()) activateSource();
        if (!enabled) deactivateSource();
        view.onControlsChanged();
    }

    public LocationSource getLocationSource() {
        return locationSource;
    }

    /**
     * A null source leaves the layer without fixes here, whereas the Maps SDK then falls back to
     * its own built-in location provider.
     */
    public void setLocationSource(LocationSource source) {
        deactivateSource();
        locationSource = source;
        if (myLocationEnabled && view.isAttachedToWindow()) activateSource();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    // ---- for MapView ----

    void setCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        redraw();
    }

    void cameraIdle() {
        if (cameraIdleListener != null) view.post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    void activateSource() {
        if (sourceActive || locationSource == null || !myLocationEnabled) return;
        sourceActive = true;
        locationSource.activate(onLocation);
    }

    void deactivateSource() {
        if (!sourceActive) return;
        sourceActive = false;
        locationSource.deactivate();
    }

    private void redraw() {
        view.invalidate();
    }

    // ---- Marker.Owner ----

    @Override
    public void onMarkerChanged(Marker marker) {
        redraw();
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) infoWindowMarker = null;
        redraw();
    }

    @Override
    public void onShowInfoWindow(Marker marker) {
        if (markers.contains(marker)) infoWindowMarker = marker;
        redraw();
    }
}
