/*
 * Receives Amazon IAP callbacks and passes their outcomes to AmazonObserver. Purchase updates are
 * reduced to a single entitled flag, while a purchase response becomes a grant followed by the
 * purchase result. User and product data are only logged, and loginCompleted only appears in the
 * log.
 */
package com.norreren.profiledetective.billing.iab.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Hands the Amazon store's answers to the observer. With saveStatus set (the login check), the
 * receipts decide the no-ads status; a purchase that goes through always grants it.
 */
public class AmazonListener implements PurchasingListener {

    private static final String TAG = "AmazonIap";
    private final AmazonObserver observer;
    private final boolean saveStatus;
    private final boolean loginCompleted;

    public AmazonListener(AmazonObserver observer, boolean saveStatus, boolean loginCompleted) {
        this.observer = observer;
        this.saveStatus = saveStatus;
        this.loginCompleted = loginCompleted;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "user data: " + response.getRequestStatus());
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Log.d(TAG, "product data: " + response.getRequestStatus());
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "purchase updates: " + response.getRequestStatus() + ", login completed: " + loginCompleted);
        // A failed or unsupported response leaves the saved status as it was.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            return;
        }
        boolean entitled = false;
        for (Receipt receipt : response.getReceipts()) {
            // The |= keeps the flag true once set. Receipts [cancelled monthly, active months3]
            // give true; only cancelled or unknown SKUs give false.
            entitled |= !receipt.isCanceled() && ProductSku.fromSku(receipt.getSku()) != null;
        }
        if (saveStatus) {
            observer.onEntitlement(entitled);
        }
        // The next page is judged on its own receipts alone, so the last page's onEntitlement call
        // decides the value left saved.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        boolean bought = response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL;
        // Granted before onPurchaseFinished, so the saved status is already set when the toast
        // shows.
        if (bought) {
            observer.onEntitlement(true);
        }
        observer.onPurchaseFinished(bought);
    }
}
