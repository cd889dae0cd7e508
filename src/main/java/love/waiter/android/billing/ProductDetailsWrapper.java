/*
 * Exposes a product's price and description for display. The price comes from the one-time
 * purchase offer, which the billing library provides for in-app products, not for subscriptions.
 */
package love.waiter.android.billing;

import com.android.billingclient.api.ProductDetails;

/** A product as the tips screens show it. */
public class ProductDetailsWrapper {

    private final ProductDetails productDetails;

    public ProductDetailsWrapper(ProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public String getFormattedPrice() {
        return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    public long getPriceAmountMicros() {
        return productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
    }

    public String getDescription() {
        return productDetails.getDescription();
    }
}
