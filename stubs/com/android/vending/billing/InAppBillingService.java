/*
 * Stand-in for the Play Store's in-app billing service, which cannot be had here. It keeps the
 * account's purchases in its own preferences file and answers as an account that has bought
 * nothing: no SKU is owned unless a test's own call writes it there ("owned.subs" or
 * "owned.inapp"), and an item type listed under "unsupported" is not supported. Its purchase
 * screen is not run here: the intent it hands out is started, and whoever plays that screen's
 * part answers through the activity result.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final SharedPreferences account;

    public InAppBillingService(Context context) {
        account = context.getSharedPreferences("play_billing_standin", Context.MODE_PRIVATE);
    }

    public int isBillingSupported(String itemType) {
        Set<String> unsupported = account.getStringSet("unsupported", Collections.<String>emptySet());
        return unsupported.contains(itemType) ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : BILLING_RESPONSE_RESULT_OK;
    }

    public ArrayList<String> getPurchases(String itemType) {
        return new ArrayList<>(account.getStringSet("owned." + itemType, Collections.<String>emptySet()));
    }

    public Intent getBuyIntent(String sku, String itemType) {
        return new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("type", itemType);
    }
}
