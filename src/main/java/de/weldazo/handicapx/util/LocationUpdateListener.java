/*
 * A no-argument callback; implementers must read the new location themselves.
 */
package de.weldazo.handicapx.util;

public interface LocationUpdateListener {
    void onLocationUpdated();
}
