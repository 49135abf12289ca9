package com.norreren.profiledetective.billing.iab;

/**
 * One owned item, as the store reports it: its type ("inapp" or "subs") and SKU.
 */
public class PurchaseInfo {

    private final String itemType;
    private final String sku;

    public PurchaseInfo(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }
}
