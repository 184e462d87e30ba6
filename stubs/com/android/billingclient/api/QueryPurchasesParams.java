// Stand-in for Google Play Billing's QueryPurchasesParams (com.android.billingclient:billing is not served here).
package com.android.billingclient.api;

/**
 * The product type a purchases query asks for.
 */
public class QueryPurchasesParams {

    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            // A null type builds here; Play Billing throws.
            return new QueryPurchasesParams(productType);
        }
    }
}
