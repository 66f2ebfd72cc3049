// Stand-in for the Google Play Billing Library's SkuDetails (com.android.billingclient.api): one
// product of the billing stand-in's catalogue (the app's asset haiwan_products.json).
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;
    private final String title;
    private final String description;
    private final String price;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    SkuDetails(String sku, String title, String description, String price, String priceCurrencyCode,
               long priceAmountMicros) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The price with its currency symbol. */
    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
