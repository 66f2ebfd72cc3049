// Stand-in for the Google Play Billing Library's Purchase (com.android.billingclient.api): a
// purchase the billing stand-in made, read from its original JSON, with the store's signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public final class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /** No payload is set in a billing flow, so this is empty. */
    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** Null when the billing flow was given no obfuscated account id. */
    public AccountIdentifiers getAccountIdentifiers() {
        String account = json.optString("obfuscatedAccountId", null);
        return account == null ? null : new AccountIdentifiers(account);
    }

    /** The product ids of the purchase: one here. */
    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(getSku()));
    }

    String getSku() {
        return json.optString("productId");
    }
}
