// Stand-in for the Google Maps SDK interface LocationSource, rendering nothing.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Unlike the Maps SDK, activate and deactivate are not declared here.
 */
public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
