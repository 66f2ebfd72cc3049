// Stand-in for the Google Play Billing Library's PurchasesResponseListener
// (com.android.billingclient.api): gets the owned, unconsumed purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
