/*
 * Stand-in for Google Play Billing's product details (see BillingClient), with the table of the
 * products the app names and their prices (EUR).
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * Holds a fixed table of twelve products, each with an id, type, description and price in micros.
 * find scans it and gives null for an unknown id, which BillingClient uses to drop that id. The
 * formatted price divides the micros by a million and formats the result as euros in the default
 * locale, so 4_990_000 gives 4.99 euros.
 */
public class ProductDetails {

    private static final ProductDetails[] PRODUCTS = {
            new ProductDetails("sku_v2_10_tips", BillingClient.ProductType.INAPP, "10 tips", 4_990_000L),
            new ProductDetails("sku_20_tips", BillingClient.ProductType.INAPP, "20 tips", 8_990_000L),
            new ProductDetails("sku_v2_30_tips", BillingClient.ProductType.INAPP, "30 tips", 11_990_000L),
            new ProductDetails("sku_v3_30_tips", BillingClient.ProductType.INAPP, "30 tips", 12_990_000L),
            new ProductDetails("sku_v2_60_tips", BillingClient.ProductType.INAPP, "60 tips", 19_990_000L),
            new ProductDetails("sku_10_tips_discount", BillingClient.ProductType.INAPP, "10 tips", 2_490_000L),
            new ProductDetails("sku_20_tips_subscribers", BillingClient.ProductType.INAPP, "20 tips", 6_990_000L),
            new ProductDetails("sku_45_tips_subscribers", BillingClient.ProductType.INAPP, "45 tips", 13_990_000L),
            new ProductDetails("sku_100_tips_subscribers", BillingClient.ProductType.INAPP, "100 tips", 24_990_000L),
            new ProductDetails("sku_vip_1_month", BillingClient.ProductType.SUBS, "1 month premium", 14_990_000L),
            new ProductDetails("sku_vip_3_months", BillingClient.ProductType.SUBS, "3 months premium", 34_990_000L),
            new ProductDetails("sku_vip_12_months", BillingClient.ProductType.SUBS, "12 months premium", 89_990_000L),
    };

    private final String productId;
    private final String productType;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    private ProductDetails(String productId, String productType, String description, long priceAmountMicros) {
        this.productId = productId;
        this.productType = productType;
        this.description = description;
        this.offer = new OneTimePurchaseOfferDetails(priceAmountMicros);
    }

    static ProductDetails find(String productId) {
        for (ProductDetails product : PRODUCTS) {
            if (product.productId.equals(productId)) {
                return product;
            }
        }
        return null;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getDescription() {
        return description;
    }

    /** The price (one price for every product here, subscriptions included). */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;

        OneTimePurchaseOfferDetails(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return "EUR";
        }

        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance("EUR"));
            return format.format(priceAmountMicros / 1_000_000.0);
        }
    }
}
