// Stand-in for Google Play Billing Library 1.x (com.android.billingclient.api.Purchase): the type of a purchase. The
// billing stand-in never makes one.
package com.android.billingclient.api;

public class Purchase {
}
