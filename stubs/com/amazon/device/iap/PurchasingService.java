/*
 * Stand-in for the Amazon In-App Purchasing SDK, which is not served here. It answers every
 * request on the main thread as an account that has bought nothing: no receipts, and a purchase
 * that fails.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.Set;

public class PurchasingService {

    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        answer(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL));
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        answer(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL));
            }
        });
    }

    /**
     * The reset flag is ignored and no receipt is ever sent, unlike the Amazon SDK.
     */
    public static void getPurchaseUpdates(boolean reset) {
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, Collections.emptyList(), false));
            }
        });
    }

    /**
     * The sku is ignored and every purchase fails, unlike the Amazon SDK.
     */
    public static void purchase(String sku) {
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED));
            }
        });
    }

    private static void answer(Runnable response) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(response);
        }
    }
}
