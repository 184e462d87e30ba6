// Stand-in for the Google Maps SDK class VisibleRegion, rendering nothing: only the bounding box.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    /**
     * Unlike the real class, this stub has no nearLeft, nearRight, farLeft or farRight corners.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
