// Stand-in for the licence checker built on the Play licensing library (the licensing library is not served here).
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Holds the context and policy it is given. It never asks a licence server and never licenses.
 */
public class MyLicenseChecker {

    private final Context context;
    private final Policy policy;

    public MyLicenseChecker(Context context, Policy policy) {
        this.context = context;
        this.policy = policy;
    }
}
