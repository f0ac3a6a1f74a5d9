// Stand-in for Google Play Billing Library 1.x (com.android.billingclient.api.BillingFlowParams): what a purchase
// flow asks for (product id and type). Only the members the app calls.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
