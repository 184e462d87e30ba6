// Stand-in for the Google Maps SDK interface OnMapReadyCallback, rendering nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
