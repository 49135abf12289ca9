/*
 * Drives one IabHelper for its subclasses. initBilling creates the helper and starts its setup,
 * and the setup callback fills the has* flags from a single inventory query. firstOwned then picks
 * the purchase handed to onInventoryQueried. launchPurchase uses the same helper field, so
 * initBilling must have run before it. The showErrors value kept by initBilling decides whether a
 * failed setup also shows a toast.
 */
package com.norreren.profiledetective.billing.iab;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

/**
 * Billing for the screens that need it: sets up IabHelper, reads which SKUs the store reports as
 * owned into the has* flags, and runs the subscription purchase flow. Subclasses hear the outcome
 * through onSetupFailed and onInventoryQueried.
 */
public class BaseActivity extends AppCompatActivity {

    static final String SKU_MONTHLY = "new_monthly_subscription";
    static final String SKU_THREE_MONTHS = "months3";
    static final String SKU_LEGACY = "monthly_subscription";
    static final String SKU_ONE_TIME = "remove_ads";
    static final String SKU_PROMO = "promo_code";
    /**
     * Request code given to startActivityForResult; IabHelper.handleActivityResult only takes a
     * result whose code matches it.
     */
    static final int PURCHASE_REQUEST = 10001;
    private static final String TAG = "Billing";

    protected boolean hasMonthlySubscription;
    protected boolean hasThreeMonthSubscription;
    protected boolean hasLegacySubscription;
    protected boolean hasOneTimePurchase;
    protected boolean hasPromoPurchase;
    private IabHelper iabHelper;
    private boolean showErrors;

    /**
     * Starts the helper's setup. When it succeeds and queryInventory is set, the owned SKUs are
     * read and onInventoryQueried follows; when it fails, onSetupFailed.
     */
    protected void initBilling(final boolean queryInventory, boolean showErrors) {
        // Stored before setup starts because onSetupFailed, which reads it, can run from the setup
        // callback.
        this.showErrors = showErrors;
        iabHelper = new IabHelper(this);
        iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(boolean success) {
                if (!success) {
                    onSetupFailed(iabHelper);
                } else if (queryInventory) {
                    InventoryInfo inventory = iabHelper.queryInventory();
                    hasMonthlySubscription = inventory.hasPurchase(SKU_MONTHLY);
                    hasThreeMonthSubscription = inventory.hasPurchase(SKU_THREE_MONTHS);
                    hasLegacySubscription = inventory.hasPurchase(SKU_LEGACY);
                    hasOneTimePurchase = inventory.hasPurchase(SKU_ONE_TIME);
                    hasPromoPurchase = inventory.hasPurchase(SKU_PROMO);
                    onInventoryQueried(iabHelper, inventory, firstOwned(inventory));
                }
            }
        });
    }

    /**
     * Checks the five SKUs in this fixed order and returns the first one owned. With months3 and
     * remove_ads both owned, the months3 purchase is returned; when none is owned, the result is
     * null.
     */
    private PurchaseInfo firstOwned(InventoryInfo inventory) {
        for (String sku : new String[]{SKU_MONTHLY, SKU_THREE_MONTHS, SKU_LEGACY, SKU_ONE_TIME, SKU_PROMO}) {
            if (inventory.hasPurchase(sku)) {
                return inventory.getPurchase(sku);
            }
        }
        return null;
    }

    protected IabHelper getIabHelper() {
        return iabHelper;
    }

    /**
     * The default reaction, which subclasses may override: it logs and shows a toast only when
     * showErrors was set.
     */
    public void onSetupFailed(IabHelper helper) {
        Log.w(TAG, "billing setup failed");
        if (showErrors) {
            showMessage("Billing is not available on your device.");
        }
    }

    /** purchase is the owned SKU that removes ads, if any. */
    public void onInventoryQueried(IabHelper helper, InventoryInfo inventory, PurchaseInfo purchase) {
        Log.d(TAG, "inventory: " + (purchase == null ? "nothing owned" : purchase.getSku()));
    }

    /**
     * Every SKU is launched as a subscription item. The outcome only shows a toast; the has* flags
     * are not updated here.
     */
    protected void launchPurchase(Activity activity, String sku) {
        // When setup has not finished, the helper answers at once with false, so the "Purchase not
        // completed." toast appears without any store screen.
        iabHelper.launchPurchaseFlow(activity, sku, IabHelper.ITEM_TYPE_SUBS, PURCHASE_REQUEST,
                new IabHelper.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(boolean bought, PurchaseInfo purchase) {
                        if (bought) {
                            showMessage("Thank you! Ads go away when the app starts again.");
                        } else {
                            showMessage("Purchase not completed.");
                        }
                    }
                });
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
