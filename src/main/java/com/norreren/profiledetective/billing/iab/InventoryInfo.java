/*
 * Maps each SKU to its PurchaseInfo: adding a SKU again replaces the earlier entry, and
 * getPurchase returns null for a SKU that is not held.
 */
package com.norreren.profiledetective.billing.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the store reports as owned, by SKU.
 */
public class InventoryInfo {

    private final Map<String, PurchaseInfo> purchases = new HashMap<>();

    void addPurchase(PurchaseInfo purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public PurchaseInfo getPurchase(String sku) {
        return purchases.get(sku);
    }
}
