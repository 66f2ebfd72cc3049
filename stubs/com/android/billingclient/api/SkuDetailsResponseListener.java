// Stand-in for the Google Play Billing Library's SkuDetailsResponseListener
// (com.android.billingclient.api): gets the details of the catalogue products asked for.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
