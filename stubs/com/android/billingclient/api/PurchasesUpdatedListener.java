// Stand-in for Google Play Billing Library 1.x (com.android.billingclient.api.PurchasesUpdatedListener): the purchase
// result callback of the billing stand-in. Only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
