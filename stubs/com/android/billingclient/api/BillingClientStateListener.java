// Stand-in for Google Play Billing Library 1.x (com.android.billingclient.api.BillingClientStateListener): the
// connection callback of the billing stand-in. Only the members the app calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
