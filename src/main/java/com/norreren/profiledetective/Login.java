/*
 * Entry screen that hands the user on to Overview once two things are ready. It checks
 * connectivity, then loads the mobile find-friends page in a WebView that stays hidden unless a
 * login or checkpoint page needs input. At the same time it starts store billing. loginCompleted
 * and purchasesReady must both be true before openOverview starts Overview and finishes, so
 * whichever of the page load or the billing result arrives second triggers the hand-off. Billing
 * results are written as "noAds" and "promoCode" in the "system" preferences.
 */
package com.norreren.profiledetective;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.norreren.profiledetective.billing.iab.BaseActivity;
import com.norreren.profiledetective.billing.iab.IabHelper;
import com.norreren.profiledetective.billing.iab.InventoryInfo;
import com.norreren.profiledetective.billing.iab.PurchaseInfo;
import com.norreren.profiledetective.billing.iab.amazon.AmazonListener;
import com.norreren.profiledetective.billing.iab.amazon.AmazonObserver;
import com.norreren.profiledetective.billing.iab.amazon.ProductSku;

import java.util.HashSet;
import java.util.Set;

public class Login extends BaseActivity implements InternetCheckTask.ConnectionCallback {

    WebView webView;
    TextView appNameText, loadingText, titleText;
    ProgressBar progressBar;
    ImageView appImage;
    private AmazonObserver amazonObserver;
    Button loginButton;
    AlertDialog noInternetDialog;
    IabHelper iabHelper = null;
    /**
     * Set true once billing state is known: by saveAdsStatus on the IabHelper path, or right after
     * the requests are sent on the Amazon path.
     */
    boolean purchasesReady = false;
    /**
     * Set on the first finished page that is not a login, checkpoint or logout page. It also stops
     * later redirects from opening Overview twice.
     */
    boolean loginCompleted = false;
    /**
     * Chosen in initStore, then used by onResume, onPause and onDestroy to pick which store
     * objects to touch.
     */
    private boolean isAmazon = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        titleText = (TextView) findViewById(R.id.textView);
        appNameText = (TextView) findViewById(R.id.appName);
        appImage = (ImageView) findViewById(R.id.appImage);
        loadingText = (TextView) findViewById(R.id.textViewLoading);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        // Kept hidden until a page needs the user's input.
        webView.setVisibility(View.GONE);

        loginButton = (Button) findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button while a check runs stops repeated taps from starting several
                // checks. onChecked shows it again on failure.
                loginButton.setVisibility(View.GONE);
                checkInternet();
            }
        });
        // A "logout" extra clears stored cookies, so the WebView does not reuse the previous
        // session.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("logout")) {
                clearCookies();
            }
        }
        // Runs on every creation, so the page starts loading without a tap.
        checkInternet();

    }

    private void checkInternet() {
        InternetCheckTask task = new InternetCheckTask();
        task.setCallback(this);
        task.execute("1");
    }

    @Override
    public void onChecked(final boolean connected) {
        // The result touches views, so it is posted to the UI thread.
        Login.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity must not show a dialog, since its window is going away.
                if (!Login.this.isFinishing()) {
                    if (connected) {
                        loadFacebookPage();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        loadingText.setVisibility(View.GONE);
                        // Showing the button again lets the user retry the check.
                        loginButton.setVisibility(View.VISIBLE);
                        AlertDialog.Builder builderInner = new AlertDialog.Builder(Login.this, R.style.MyDialogTheme);
                        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_no_internet, null);
                        builderInner.setView(dialogLayout);
                        Button button = (Button) dialogLayout.findViewById(R.id.buttonOk);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!Login.this.isFinishing()) {
                                    dismissDialog();
                                }
                            }
                        });
                        builderInner.setCancelable(true);
                        // Kept in a field so dismissDialog can close it from the OK button or from
                        // onDestroy.
                        noInternetDialog = builderInner.show();
                    }
                }
            }

        });
    }

    private void clearCookies() {

        // API 22 and later remove cookies through CookieManager and flush them. Older versions go
        // through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(Login.this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private void loadFacebookPage() {
        // Billing starts before the page, so its result can arrive while the page is still
        // loading.
        initStore();
        webView.loadUrl("https://m.facebook.com/find-friends/browser/");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // The client is set on the UI thread in the same call as loadUrl, and WebView callbacks
        // are posted to that thread later, so this client handles the first load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new navigation hides the WebView and shows the loading views. Only pages
                // that need input become visible.
                showPageView(false);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                // Login and checkpoint pages need the user to type. For example,
                // ".../login/?next=..." contains "facebook.com/login", so the WebView is shown.
                if (url.contains("facebook.com/login") || url.contains("facebook.com/checkpoint")) {
                    showPageView(true);
                } else if (url.contains("facebook.com/logout") || url.contains("facebook.com/?stype")) {
                    // Logout and "?stype" landing pages reload the find-friends page instead of
                    // counting as a login.
                    view.loadUrl("https://m.facebook.com/find-friends/browser/");
                } else {
                    // Any other finished URL counts as a logged-in session.
                    if (!loginCompleted) {
                        loginCompleted = true;
                        openOverview();
                    }
                }

            }

        });
    }

    private void initStore() {

        if ("normal".equals("amazon")) {
            isAmazon = true;
            startAmazonIap();
        } else {
            isAmazon = false;
            startIabBilling();
        }

        // Stored under "isAmazon" so Overview and RemoveAds use the same store as this screen.
        getSharedPreferences("system", MODE_PRIVATE).edit().putBoolean("isAmazon", isAmazon).apply();


    }

    private void startAmazonIap() {
        amazonObserver = new AmazonObserver(this);
        // The boolean arguments are read once, at construction. A later change to loginCompleted
        // does not reach the listener.
        AmazonListener amazonListener = new AmazonListener(amazonObserver, true, loginCompleted);
        PurchasingService.registerListener(getApplicationContext(), amazonListener);
        amazonObserver.resume();
        fetchProductData();
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
        // The Amazon path marks purchases ready without waiting for replies, so openOverview only
        // waits for the login page.
        purchasesReady = true;

    }

    private void fetchProductData() {
        final Set<String> productSkus = new HashSet<>();
        // Product data is requested for every ProductSku value.
        for (final ProductSku product : ProductSku.values()) {
            productSkus.add(product.getSku());
        }
        PurchasingService.getProductData(productSkus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // amazonObserver exists only on the Amazon path, so every use is guarded by isAmazon.
        if (isAmazon) {
            amazonObserver.resume();
            fetchProductData();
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

    /**
     * Switches between two states: web page with title, or app name, image and loading views.
     */
    private void showPageView(boolean showWeb) {
        if (showWeb) {
            titleText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            appNameText.setVisibility(View.GONE);
            appImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            appNameText.setVisibility(View.VISIBLE);
            appImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }


    }


    @Override
    public void onSetupFailed(IabHelper result) {
        super.onSetupFailed(result);
        // A setup failure counts as no purchase. noAds becomes "-", and purchasesReady is still
        // set, so login can continue.
        saveAdsStatus(false, false, 0);
    }

    @Override
    public void onInventoryQueried(IabHelper result, InventoryInfo inv, PurchaseInfo skuDetailsList) {
        super.onInventoryQueried(result, inv, skuDetailsList);
        SharedPreferences prefs = getSharedPreferences("system", MODE_PRIVATE);

        // Any subscription or one-time purchase sets noAds to "yes" and leaves promoCode
        // untouched.
        if (hasMonthlySubscription) {
            saveAdsStatus(true, false, 0);
        } else if (hasThreeMonthSubscription) {
            saveAdsStatus(true, false, 0);
        } else if (hasLegacySubscription) {
            saveAdsStatus(true, false, 0);
        } else if (hasOneTimePurchase) {

            saveAdsStatus(true, false, 0);
        } else {
            // The first promo purchase stores promoCode 1. While promoCode exists,
            // hasPromoPurchase is no longer checked; each query only increments the count.
            // Example: stored 13 is below 14, so 14 is saved with ads off. At the next query 14 is
            // not below 14, so noAds becomes "-".
            if (!prefs.contains("promoCode")) {
                if (hasPromoPurchase) {
                    saveAdsStatus(true, true, 1);
                } else {
                    saveAdsStatus(false, false, 0);
                }

            } else {
                int code = prefs.getInt("promoCode", 10);
                if (code < 14) {
                    saveAdsStatus(true, true, ++code);
                } else {
                    saveAdsStatus(false, false, 0);
                }
            }
        }
    }

    private void openOverview() {
        // Called from both the page callback and saveAdsStatus. Only the call that finds both
        // flags true proceeds.
        if (loginCompleted && purchasesReady) {
            startActivity(new Intent(Login.this, Overview.class));
            // finish removes Login from the back stack, so Back from Overview does not return
            // here.
            finish();
        }

    }

    private void dismissDialog() {
        if (noInternetDialog != null) {
            if (noInternetDialog.isShowing()) {
                noInternetDialog.dismiss();
            }
        }
    }

    /**
     * saveStatus picks "yes" or "-" for noAds, and isSaveRequired decides whether promoCode is
     * written. Every call then marks purchases ready and tries to open Overview. apply updates the
     * in-memory preferences at once, so Overview reads the new value even before the disk write
     * ends.
     */
    private void saveAdsStatus(boolean saveStatus, boolean isSaveRequired, int promoCode) {
        SharedPreferences.Editor preferences = getSharedPreferences("system",
                MODE_PRIVATE).edit();
        if (saveStatus) {
            preferences.putString("noAds", "yes");
            if (isSaveRequired) {
                preferences.putInt("promoCode", promoCode);
            }

        } else {
            preferences.putString("noAds", "-");
        }
        preferences.apply();
        purchasesReady = true;
        openOverview();


    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached.
        dismissDialog();
        super.onDestroy();
        if (!isAmazon) {
            if (iabHelper != null) {
                iabHelper.dispose();
                iabHelper = null;
            }
        } else {
            try {
                // Exceptions are swallowed because amazonObserver is null if the page never loaded
                // and billing never started.
                amazonObserver.pause();
            } catch (Exception e) {
            }
        }

    }

}
