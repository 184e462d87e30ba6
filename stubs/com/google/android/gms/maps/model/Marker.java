// Stand-in for the Google Maps SDK class Marker, rendering nothing: it keeps what was set on it and
// belongs to its map's marker list until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private float zIndex;
    private boolean visible;
    private boolean draggable;
    private boolean infoWindowShown;

    /** Stand-in only: made by GoogleMap.addMarker, which passes its live marker list. */
    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.snippet = options.snippet;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
        this.draggable = options.draggable;
        markers.add(this);
    }

    public void remove() {
        infoWindowShown = false;
        markers.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The real Marker also has isDraggable(); this stub keeps the value but offers no getter.
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /** Only one info window is open on a map at a time. */
    public void showInfoWindow() {
        if (!markers.contains(this)) {
            return;
        }
        for (Marker marker : markers) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
