// Stand-in for the Play licensing library's Policy (the licensing library is not served here).
package com.google.android.vending.licensing;

/**
 * Decides from the licence server's responses whether the app may be used.
 */
public interface Policy {

    /**
     * Lacks the real Policy's LICENSED, NOT_LICENSED and RETRY constants.
     */
    boolean allowAccess();

    void processServerResponse(int response, ResponseData rawData);
}
