/* Stand-in for Google Play Billing's flow parameters (see BillingClient): the product to buy. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Keeps only a product id, taken from the first ProductDetailsParams in the list (later entries
 * are ignored) or from a SkuDetails, whichever setter ran last.
 */
public class BillingFlowParams {
    final String productId;

    private BillingFlowParams(String productId) {
        this.productId = productId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            productId = list.get(0).productId;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            productId = skuDetails.getSku();
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(productId);
        }
    }

    public static class ProductDetailsParams {
        final String productId;

        private ProductDetailsParams(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String productId;

            public Builder setProductDetails(ProductDetails productDetails) {
                productId = productDetails.getProductId();
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productId);
            }
        }
    }
}
