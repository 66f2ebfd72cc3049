// Stand-in for the Google Play Billing Library's BillingClientStateListener
// (com.android.billingclient.api): told when the billing stand-in's connection is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
