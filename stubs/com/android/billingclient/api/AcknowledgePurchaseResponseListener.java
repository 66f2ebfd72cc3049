// Stand-in for the Google Play Billing Library's AcknowledgePurchaseResponseListener
// (com.android.billingclient.api): the listener type google/Billing.kt builds for an acknowledge
// outcome. The billing stand-in has no acknowledge call, so nothing answers it.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
