// Stand-in for the Google Maps SDK class MarkerOptions, rendering nothing: the values GoogleMap.addMarker
// copies into the new Marker.
package com.google.android.gms.maps.model;

/**
 * Values sit in package-private fields that Marker reads directly, not behind getters as in the
 * SDK; flat and anchor reach no Marker.
 */
public class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;
    float zIndex;
    boolean visible = true;
    boolean draggable;
    boolean flat;
    float anchorU = 0.5f;
    float anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }
}
