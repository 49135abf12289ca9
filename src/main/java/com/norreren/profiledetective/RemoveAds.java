/*
 * Subscription purchase screen. It reads the store choice Login saved, then starts either Amazon
 * IAP or IabHelper billing. Two buttons buy a monthly or a three-month subscription in that store.
 * Amazon replies go through AmazonListener and AmazonObserver: the observer resumes in onResume,
 * pauses in onPause and onDestroy. IabHelper results return through onActivityResult, and the
 * helper is disposed in onDestroy.
 */
package com.norreren.profiledetective;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.amazon.device.iap.PurchasingService;
import com.norreren.profiledetective.billing.iab.BaseActivity;
import com.norreren.profiledetective.billing.iab.IabHelper;
import com.norreren.profiledetective.billing.iab.amazon.AmazonListener;
import com.norreren.profiledetective.billing.iab.amazon.AmazonObserver;
import com.norreren.profiledetective.billing.iab.amazon.ProductSku;

import java.util.HashSet;
import java.util.Set;

public class RemoveAds extends BaseActivity {

    Button monthlyButton, threeMonthButton;
    private MenuActionHandler menuHandler;
    private boolean isAmazon = false;
    private AmazonObserver amazonObserver;
    IabHelper iabHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontUtil.setDefaultFont(this, "MONOSPACE", "fonts/PatuaOne_Regular.ttf");
        setContentView(R.layout.activity_remove_ads);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Defaults to false when Login never saved a choice, which selects IabHelper billing.
        isAmazon = getSharedPreferences("system", MODE_PRIVATE).getBoolean("isAmazon", false);

        menuHandler = new MenuActionHandler();
        startBilling();
        monthlyButton = (Button) findViewById(R.id.buttonMonthly);
        threeMonthButton = (Button) findViewById(R.id.button3Months);

        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAmazon) {
                    // On Amazon the purchase is started by SKU, and the result reaches the
                    // registered listener.
                    PurchasingService.purchase(ProductSku.MONTHLY_SUBSCRIPTION.getSku());

                } else {
                    // If subscriptions are unsupported, a message is shown and no purchase is
                    // launched.
                    if (!iabHelper.subscriptionsSupported()) {
                        showMessage("Subsciptions not supported on your device!");
                        return;
                    } else {
                        if (iabHelper != null) {
                            iabHelper.endPendingOperation();
                        }
                        // "new_monthly_subscription" and "months3" are the product ids passed to
                        // launchPurchase for the two buttons.
                        launchPurchase(RemoveAds.this, "new_monthly_subscription");
                    }
                }

            }
        });

        threeMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAmazon) {
                    PurchasingService.purchase(ProductSku.MONTHS3_SUBSCRIPTION.getSku());
                } else {
                    if (!iabHelper.subscriptionsSupported()) {
                        showMessage("Subsciptions not supported on your device!");
                        return;
                    } else {
                        if (iabHelper != null) {
                            iabHelper.endPendingOperation();
                        }
                        launchPurchase(RemoveAds.this, "months3");
                    }
                }
            }
        });
    }

    private void startBilling() {
        if (isAmazon) {
            startAmazonBilling();
        } else {
            startIabBilling();
        }
    }

    private void startAmazonBilling() {
        amazonObserver = new AmazonObserver(this);
        AmazonListener amazonListener = new AmazonListener(amazonObserver, false, false);
        PurchasingService.registerListener(getApplicationContext(), amazonListener);
        // The observer is not resumed here. onResume, which always follows onCreate, resumes it
        // and repeats the product, user and purchase queries.
        fetchProducts();

    }

    private void fetchProducts() {
        final Set<String> productSkus = new HashSet<>();
        for (final ProductSku product : ProductSku.values()) {
            productSkus.add(product.getSku());
        }
        PurchasingService.getProductData(productSkus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAmazon) {
            amazonObserver.resume();
            fetchProducts();
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isAmazon) {
            amazonObserver.pause();
        }
    }

    private void startIabBilling() {
        initBilling(true, false);

        iabHelper = getIabHelper();
        iabHelper.enableDebugLogging(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The log line includes the raw request code, result code and intent.
        Log.d("Profile Detective IAB", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // No helper exists on the Amazon path, so this returns early there.
        if (iabHelper == null) return;
        // handleActivityResult returns true for results it consumes. Any other result goes to the
        // default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("Profile Detective IAB", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (!isAmazon) {
            if (iabHelper != null) {
                iabHelper.dispose();
                iabHelper = null;
            }
        } else {
            // pause can fail if the observer was never created, and that failure is ignored.
            try {
                amazonObserver.pause();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (menuHandler == null)
            menuHandler = new MenuActionHandler();
        menuHandler.handleMenuItem(id, this);
        return true;
    }
}
