/*
 * Wraps InAppBillingService. startSetup posts to the main looper and records whether in-app and
 * subscription billing are supported; queryInventory and launchPurchaseFlow rely on those flags.
 * launchPurchaseFlow stores the request code, SKU and listener as pending state.
 * handleActivityResult consumes that state once, and endPendingOperation or dispose clears it.
 * Starting a second purchase while one is pending throws IllegalStateException.
 */
package com.norreren.profiledetective.billing.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

/**
 * Talks to the store's billing service: setup, the owned items, and the purchase flow, whose
 * answer comes back through the activity's onActivityResult. One purchase flow runs at a time.
 */
public class IabHelper {

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    private static final String TAG = "IabHelper";

    public interface OnSetupFinishedListener {
        void onSetupFinished(boolean success);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(boolean bought, PurchaseInfo purchase);
    }

    private final InAppBillingService service;
    /**
     * Starts true, so setup and purchase results are logged unless enableDebugLogging(false) is
     * called.
     */
    private boolean debugLogging = true;
    private boolean setupDone = false;
    private boolean subscriptionsSupported = false;
    private boolean disposed = false;
    /**
     * Non-null only while a purchase waits for its activity result; its text also goes into the
     * exception that refuses a second purchase.
     */
    private String pendingOperation;
    private int purchaseRequestCode;
    private String purchaseSku;
    private OnPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        service = new InAppBillingService(context.getApplicationContext());
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /** Connects to the service; the listener hears on the main thread, unless disposed first. */
    public void startSetup(final OnSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                // The && short-circuits, so the service is asked about subscriptions only when
                // in-app billing answered OK.
                setupDone = service.isBillingSupported(ITEM_TYPE_INAPP) == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
                subscriptionsSupported = setupDone
                        && service.isBillingSupported(ITEM_TYPE_SUBS) == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
                logDebug("setup finished: " + setupDone + ", subscriptions: " + subscriptionsSupported);
                listener.onSetupFinished(setupDone);
            }
        });
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /**
     * Does not check setupDone. Subscription SKUs are added only when supported, and a SKU
     * reported in both lists keeps the entry added last.
     */
    public InventoryInfo queryInventory() {
        InventoryInfo inventory = new InventoryInfo();
        for (String sku : service.getPurchases(ITEM_TYPE_INAPP)) {
            inventory.addPurchase(new PurchaseInfo(sku));
        }
        if (subscriptionsSupported) {
            for (String sku : service.getPurchases(ITEM_TYPE_SUBS)) {
                inventory.addPurchase(new PurchaseInfo(sku));
            }
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnPurchaseFinishedListener listener) {
        // The listener hears false synchronously, before any pending state is stored.
        if (!setupDone || disposed) {
            listener.onPurchaseFinished(false, null);
            return;
        }
        // Thrown before any field changes, so the purchase already pending keeps its listener and
        // request code.
        if (pendingOperation != null) {
            throw new IllegalStateException("Can't start a purchase: " + pendingOperation + " is in progress.");
        }
        pendingOperation = "purchase of " + sku;
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchaseListener = listener;
        try {
            activity.startActivityForResult(service.getBuyIntent(sku, itemType), requestCode);
        } catch (RuntimeException e) {
            Log.w(TAG, "purchase screen not started", e);
            endPendingOperation();
            listener.onPurchaseFinished(false, null);
        }
    }

    /** Returns false for a request that is not this helper's pending purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result carrying the right code after endPendingOperation or dispose is refused too,
        // because the listener field is then null.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        // The listener is copied before endPendingOperation nulls the field. The state is cleared
        // before the call, so the listener may start a new purchase.
        OnPurchaseFinishedListener listener = purchaseListener;
        endPendingOperation();
        // A missing response-code extra reads as -1 and counts as not bought, as do a cancelled
        // result and null data.
        boolean bought = resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(InAppBillingService.RESPONSE_CODE, -1) == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
        // endPendingOperation does not clear purchaseSku, so it still names the SKU of the
        // finished flow here.
        logDebug("purchase of " + purchaseSku + " answered " + resultCode + ", bought: " + bought);
        listener.onPurchaseFinished(bought, bought ? new PurchaseInfo(purchaseSku) : null);
        return true;
    }

    public void endPendingOperation() {
        pendingOperation = null;
        purchaseListener = null;
    }

    /**
     * After this, a setup still queued returns without calling its listener, and
     * launchPurchaseFlow reports failure.
     */
    public void dispose() {
        disposed = true;
        endPendingOperation();
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
