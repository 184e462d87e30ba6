// Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing is not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A purchase of one or more products. This stand-in store makes no purchases of its own: only a
 * test builds one (with the public constructor) and hands it to {@link StandInStore}.
 */
public class Purchase {

    private final List<String> products;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean autoRenewing;

    /** Stand-in only, for tests; the app never calls it. */
    public Purchase(List<String> products, int purchaseState, long purchaseTime, boolean autoRenewing) {
        this.products = Collections.unmodifiableList(new ArrayList<>(products));
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
