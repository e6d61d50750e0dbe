package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's ProductDetails (see BillingClient). The stand-in store knows every
 * product it is asked about, and no price: it has no one-time purchase offer.
 */
public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private OneTimePurchaseOfferDetails() {
        }

        public String getPriceCurrencyCode() {
            return "";
        }

        public long getPriceAmountMicros() {
            return 0L;
        }
    }
}
