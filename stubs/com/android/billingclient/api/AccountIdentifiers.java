// Stand-in for the Google Play Billing Library's AccountIdentifiers (com.android.billingclient.api):
// the obfuscated account id a billing flow was given, returned with its purchase.
package com.android.billingclient.api;

public final class AccountIdentifiers {

    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
