// Stand-in for the Google Play services class GoogleApiAvailability: the services count as present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Answers ConnectionResult.SUCCESS (0): the stand-in map is always there. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
