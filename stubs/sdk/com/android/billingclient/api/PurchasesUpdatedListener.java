// Stand-in for Google Play Billing's PurchasesUpdatedListener; the stand-in client never calls it; see README.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
