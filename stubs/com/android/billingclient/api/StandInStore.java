// Stand-in only (no counterpart in Google Play Billing): the test hook of the billing stand-in.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * What the stand-in store offers and what it reports as bought. It starts empty, so the store
 * answers unpaid: no products and no purchases. Only a test's own call may fill it; the app
 * never calls it.
 */
public final class StandInStore {

    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private StandInStore() {
    }

    /** For tests only: the store offers this product from now on. */
    public static synchronized void addProduct(ProductDetails product) {
        products.add(product);
    }

    /** For tests only: the store reports this purchase from now on. */
    public static synchronized void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests only: the store is empty again. */
    public static synchronized void reset() {
        products.clear();
        purchases.clear();
    }

    static synchronized List<ProductDetails> getProducts() {
        return new ArrayList<>(products);
    }

    static synchronized List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }
}
