// Stand-in for the Google Maps SDK class Projection, rendering nothing: a snapshot of the visible
// region taken when GoogleMap.getProjection() was called (the clustering library reads it off the
// main thread).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Unlike the Maps SDK's, no toScreenLocation or fromScreenLocation.
 */
public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
