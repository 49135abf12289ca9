package com.norreren.profiledetective.billing.iab.amazon;

import android.content.Context;
import android.widget.Toast;

/**
 * Applies what the Amazon store reports to the app while its screen is resumed: the no-ads status
 * in the "system" preferences, and the outcome of a purchase.
 */
public class AmazonObserver {

    private final Context context;
    private boolean resumed = false;

    public AmazonObserver(Context context) {
        this.context = context;
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    void onEntitlement(boolean entitled) {
        if (resumed) {
            context.getSharedPreferences("system", Context.MODE_PRIVATE).edit()
                    .putString("noAds", entitled ? "yes" : "-").apply();
        }
    }

    void onPurchaseFinished(boolean bought) {
        if (resumed) {
            Toast.makeText(context, bought ? "Thank you! Ads go away when the app starts again."
                    : "Purchase not completed.", Toast.LENGTH_LONG).show();
        }
    }
}
