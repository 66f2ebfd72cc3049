// Stand-in for the Google Play Billing Library's ConsumeResponseListener
// (com.android.billingclient.api): gets the outcome of consuming a purchase token.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
