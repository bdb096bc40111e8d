// Stand-in for Google Maps' Marker (see LatLng): a marker on a map; changes redraw the map.
package com.google.android.gms.maps.model;

public final class Marker {
    /** What a marker tells its map. */
    public interface Owner {
        void onMarkerChanged(Marker marker);

        void onMarkerRemoved(Marker marker);

        void onShowInfoWindow(Marker marker);
    }

    private final Owner owner;
    /**
     * Position, snippet and icon stay fixed once the marker is made in this stub, unlike the Maps
     * SDK's Marker, which also has setPosition, setSnippet and setIcon.
     */
    private final LatLng position;
    private final String snippet;
    private final BitmapDescriptor icon;
    private String title;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        owner.onMarkerChanged(this);
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        owner.onShowInfoWindow(this);
    }

    public void remove() {
        owner.onMarkerRemoved(this);
    }
}
