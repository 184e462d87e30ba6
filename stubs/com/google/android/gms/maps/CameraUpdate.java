// Stand-in for the Google Maps SDK class CameraUpdate, rendering nothing: it works out the camera
// position it leads to from the map's current state when moveCamera/animateCamera applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(GoogleMap map);
}
