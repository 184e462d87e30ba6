// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing is not served here).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A billing client that answers unpaid: it connects, finds only the products and purchases a test
 * gave {@link StandInStore} (none otherwise), and every billing flow ends without a purchase.
 * Listeners are called back later on the main thread.
 */
public class BillingClient {

    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;

        private BillingResponseCode() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always succeeds here, and onBillingServiceDisconnected is never called.
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails product : StandInStore.getProducts()) {
            for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
                if (product.getProductId().equals(wanted.getProductId())
                        && product.getProductType().equals(wanted.getProductType())) {
                    found.add(product);
                    break;
                }
            }
        }
        // Answers OK even when not connected, where the real client answers SERVICE_DISCONNECTED.
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** The app sells only subscriptions, so the purchases a test gives count as subscriptions. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = ProductType.SUBS.equals(params.getProductType())
                ? StandInStore.getPurchases() : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * Launches a flow that ends without a purchase: the purchases listener hears USER_CANCELED for a
     * product the store offers, ITEM_UNAVAILABLE otherwise, and no purchase list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean offered = false;
        for (BillingFlowParams.ProductDetailsParams wanted : params.getProductDetailsParamsList()) {
            for (ProductDetails product : StandInStore.getProducts()) {
                if (wanted.getProductDetails() != null
                        && product.getProductId().equals(wanted.getProductDetails().getProductId())) {
                    offered = true;
                }
            }
        }
        BillingResult end = offered
                ? result(BillingResponseCode.USER_CANCELED, "The purchase was not completed.")
                : result(BillingResponseCode.ITEM_UNAVAILABLE, "The product is not offered.");
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(end, null));
        }
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no checks, unlike the real builder, which throws when no listener was set or
         * pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
