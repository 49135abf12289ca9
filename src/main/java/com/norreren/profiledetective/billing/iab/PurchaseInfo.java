package com.norreren.profiledetective.billing.iab;

/**
 * One owned item, as the store reports it, by SKU.
 */
public class PurchaseInfo {

    private final String sku;

    public PurchaseInfo(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
