// Stand-in for Google Play Billing's QueryPurchasesParams.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    String productType;

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Unlike Play Billing's build, this accepts a product type that was never set.
         */
        public QueryPurchasesParams build() {
            QueryPurchasesParams p = new QueryPurchasesParams();
            p.productType = productType;
            return p;
        }
    }
}
