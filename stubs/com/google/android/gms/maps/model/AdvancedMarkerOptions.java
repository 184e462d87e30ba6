// Stand-in for the Google Maps SDK class AdvancedMarkerOptions, rendering nothing. The app never uses
// it; android-maps-utils' MarkerManager.Collection names it in a method, so the class must exist for
// that class to load.
package com.google.android.gms.maps.model;

public class AdvancedMarkerOptions extends MarkerOptions {
}
