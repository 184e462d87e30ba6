/*
 * A licensing policy that denies access in every case and ignores all server responses, so nothing
 * ever changes its answer.
 */
package de.weldazo.handicapx.util;

import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

public class LicensePolicy implements Policy {

    @Override
    public boolean allowAccess() {
        return false;
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData) {
    }
}
