package com.norreren.profiledetective.billing.iab.amazon;

/**
 * The subscriptions sold through the Amazon store, by SKU.
 */
public enum ProductSku {
    MONTHLY_SUBSCRIPTION("new_monthly_subscription"),
    MONTHS3_SUBSCRIPTION("months3");

    private final String sku;

    ProductSku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** The product with this SKU, or null. */
    public static ProductSku fromSku(String sku) {
        for (ProductSku product : values()) {
            if (product.sku.equals(sku)) {
                return product;
            }
        }
        return null;
    }
}
