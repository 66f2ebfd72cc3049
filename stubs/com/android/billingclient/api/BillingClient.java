// Stand-in for the Google Play Billing Library's BillingClient (com.android.billingclient.api),
// which no registry here serves. It plays the Play store for one-time products: the catalogue is
// the app's own asset haiwan_products.json, a billing flow ends unpaid (USER_CANCELED) unless a
// test in this package sets {@link #payment}, and a paid purchase (or one the store grants, such as
// a pre-registration reward) stays owned until it is consumed. Every answer reaches its listener
// on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    /**
     * Only five of the library's response codes are defined in this stub; the library also has
     * others, such as BILLING_UNAVAILABLE and ERROR. The values that are shown match the
     * library's.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * Only INAPP is defined in this stub; the library's SkuType also has SUBS.
     */
    public interface SkuType {
        String INAPP = "inapp";
    }

    /** Test hook: whether the player pays in a billing flow. */
    interface Payment {
        boolean pays(Activity activity, BillingFlowParams params);
    }

    /**
     * Null in main code, so every billing flow ends unpaid. Only a test in this package sets it;
     * there is no public setter.
     */
    static volatile Payment payment;

    private static final String TAG = "BillingStandIn";
    private static final String CATALOGUE = "haiwan_products.json";
    /** Catalogue rows of this channel are the store's own when a product name has several. */
    private static final String STORE_CHANNEL = "gp";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The store's record of paid, unconsumed purchases, by purchase token. It outlives the app's
     * process; a test in this package clears it for a new device.
     */
    static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static KeyPair storeKey;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            Context app = context.getApplicationContext();
            return new BillingClient(app != null ? app : context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup always finishes with OK one main-looper turn later and binds no service. The
        // library reports failures such as BILLING_UNAVAILABLE through this callback and can call
        // onBillingServiceDisconnected, which this stub never does.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final BillingResult result;
        final List<Purchase> list = new ArrayList<>();
        if (!ready) {
            result = disconnected();
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
            if (SkuType.INAPP.equals(params.getProductType())) {
                synchronized (OWNED) {
                    list.addAll(OWNED.values());
                }
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result, list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult result;
        final List<SkuDetails> list = new ArrayList<>();
        if (!ready) {
            result = disconnected();
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
            if (SkuType.INAPP.equals(params.getType()) && params.getSkusList() != null) {
                // The catalogue comes from the app's own asset, re-read on every query, not from
                // the Play store as in the library.
                Map<String, SkuDetails> catalogue = readCatalogue();
                // Ids the catalogue does not hold are left out of the answer.
                for (String sku : params.getSkusList()) {
                    SkuDetails details = catalogue.get(sku);
                    if (details != null) list.add(details);
                }
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result, list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            final BillingResult result = disconnected();
            main.post(() -> listener.onPurchasesUpdated(result, null));
            return result;
        }
        String sku = params.getSkuDetails().getSku();
        Purchase held = null;
        synchronized (OWNED) {
            for (Purchase p : OWNED.values()) {
                if (sku.equals(p.getSku())) held = p;
            }
        }
        final BillingResult answer;
        final List<Purchase> purchases;
        Payment hook = payment;
        if (held != null) {
            answer = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            purchases = Collections.singletonList(held);
        } else if (hook == null || !hook.pays(activity, params)) {
            answer = new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid.");
            purchases = null;
        } else {
            Purchase purchase = newPurchase(context.getPackageName(), sku, params.getObfuscatedAccountId());
            synchronized (OWNED) {
                OWNED.put(purchase.getPurchaseToken(), purchase);
            }
            answer = new BillingResult(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(purchase);
        }
        main.post(() -> listener.onPurchasesUpdated(answer, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final BillingResult result;
        if (!ready) {
            result = disconnected();
        } else {
            boolean removed;
            synchronized (OWNED) {
                removed = token != null && OWNED.remove(token) != null;
            }
            result = removed ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        }
        main.post(() -> responseListener.onConsumeResponse(result, token));
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is not connected.");
    }

    /** The store's catalogue: rows of data.products in the app's asset, by productName. */
    private Map<String, SkuDetails> readCatalogue() {
        Map<String, SkuDetails> catalogue = new HashMap<>();
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(CATALOGUE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line).append('\n');
            JSONArray products = new JSONObject(text.toString()).getJSONObject("data").getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject row = products.getJSONObject(i);
                String sku = row.optString("productName");
                if (sku.isEmpty()) continue;
                if (catalogue.containsKey(sku) && !STORE_CHANNEL.equals(row.optString("productChannelName"))) continue;
                String symbol = row.optString("currencySymbol");
                String pri = row.optString("pri");
                String price = pri.startsWith(symbol) ? pri : symbol + pri;
                catalogue.put(sku, new SkuDetails(sku, row.optString("title"), row.optString("description"),
                        price, row.optString("currencyCode"), row.optLong("priMillion")));
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "No product catalogue in " + CATALOGUE, e);
        }
        return catalogue;
    }

    /**
     * For tests in this package: the store gives the player aSku without a billing flow, as it does
     * a pre-registration reward.
     */
    static void grant(String packageName, String sku) {
        Purchase purchase = newPurchase(packageName, sku, null);
        synchronized (OWNED) {
            OWNED.put(purchase.getPurchaseToken(), purchase);
        }
    }

    private static Purchase newPurchase(String packageName, String sku, String obfuscatedAccountId) {
        byte[] bytes = new byte[48];
        RANDOM.nextBytes(bytes);
        String token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String orderId = "GPA." + digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(5);
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", token)
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (obfuscatedAccountId != null) json.put("obfuscatedAccountId", obfuscatedAccountId);
            String originalJson = json.toString();
            return new Purchase(originalJson, sign(originalJson));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) s.append(RANDOM.nextInt(10));
        return s.toString();
    }

    /** Signs a purchase's JSON (SHA1withRSA, Base64) with the store's key made in this process. */
    private static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(storeKey().getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized KeyPair storeKey() throws GeneralSecurityException {
        if (storeKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            storeKey = generator.generateKeyPair();
        }
        return storeKey;
    }

    /** For tests in this package: the key that checks a purchase's signature. */
    static PublicKey storePublicKey() throws GeneralSecurityException {
        return storeKey().getPublic();
    }
}
