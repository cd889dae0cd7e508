/* Stand-in for Google Play Billing's older product details (see BillingClient). */
package com.android.billingclient.api;

public class SkuDetails {
    final ProductDetails product;

    /**
     * Wraps product details; Play Billing's SkuDetails is built from a JSON string.
     */
    SkuDetails(ProductDetails product) {
        this.product = product;
    }

    public String getSku() {
        return product.getProductId();
    }

    public String getPrice() {
        return product.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    public String getDescription() {
        return product.getDescription();
    }

    public String getPriceCurrencyCode() {
        return product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
    }

    public long getPriceAmountMicros() {
        return product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
    }
}
