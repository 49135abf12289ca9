/*
 * Main screen after login. It shows or hides a banner ad according to the stored noAds flag and
 * restarts the unfriend alarm. It also replaces the notification schedule, starts two cross-promo
 * lookups and fetches remote config. The remote config decides between a one-time offer and the
 * rating prompt. The store choice, offer flag and promo package names go into public static
 * fields, so they outlive this instance.
 */
package com.norreren.profiledetective;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norreren.profiledetective.notifications.Controller;

import java.lang.ref.WeakReference;
import java.util.Random;

public class Overview extends AppCompatActivity implements CrossPromoTask.CrossPromoCallback {

    AdView adView;
    Button whoOpenedButton, whoUnfriendedButton;
    MenuActionHandler menuHandler;
    AdRequest adRequest;
    String noAdsStatus;
    private SharedPreferences defaultPrefs;
    public static boolean isAmazon;
    private FirebaseRemoteConfig remoteConfig;
    public static boolean oneTimeOffer = false;
    /**
     * Filled by onPromoLoaded. secondary comes from the first fetch and primary from the second,
     * with fixed fallbacks on failure.
     */
    public static String primaryPromoPackage, secondaryPromoPackage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("system", MODE_PRIVATE);
        noAdsStatus = prefs.getString("noAds", "-");
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_overview);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adView = (AdView) findViewById(R.id.adView);
        // matches needs a full-string match, so only exactly "yes" hides ads. The default "-" or
        // any other value loads an ad.
        if (!noAdsStatus.matches("yes")) {
            MobileAds.initialize(getApplicationContext(), this.getString(R.string.app_ad_id));
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
        // Copied from the store choice Login saved. The default is false when no choice was
        // stored.
        isAmazon = prefs.getBoolean("isAmazon", false);
        menuHandler = new MenuActionHandler();
        checkPromos();
        new UnfriendedAlarmStarter(this);
        scheduleNotification();
        fetchRemoteConfig();

        whoOpenedButton = (Button) findViewById(R.id.fab_1);
        whoUnfriendedButton = (Button) findViewById(R.id.fab_2);

        whoOpenedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Overview.this, WhoOpenedYourProfile.class);
                startActivity(intent);
            }
        });
        whoUnfriendedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Overview.this, WhoUnfriendedYou.class);
                startActivity(intent);

            }
        });


    }

    private void scheduleNotification() {
        /* random number between 20000 and 70000 */
        int notificationId = new Random().nextInt(50000) + 20000;

        Controller controller = new Controller(this);
        controller.cancelAll();
        // Both delays are 86400000L, which is 24 hours. BootReceiver's one-hour first delay is
        // replaced whenever this screen opens.
        controller.scheduleRepeating(notificationId, 86400000L, 86400000L, "Followers statistics updated",
                "Check who opened your profile recently", "Ticker", 0, 0, 0,
                R.mipmap.ic_launchernew, R.mipmap.ic_launchernew, Color.WHITE, "");
    }

    /**
     * First of two chained lookups. Its success result starts the second task from onPromoLoaded.
     */
    private void checkPromos() {
        CrossPromoTask task = new CrossPromoTask(true);
        task.setCallback(this);
        task.execute();
    }

    @Override
    public void onPromoLoaded(boolean success, boolean isFirstFetch, String url, final String packageName, String title, String description, String action) {
        // Results can arrive after the activity starts finishing. They are ignored then, and no
        // second lookup starts.
        if (!Overview.this.isFinishing()) {
            if (success) {
                if (isFirstFetch) {
                    secondaryPromoPackage = packageName;
                    CrossPromoTask task = new CrossPromoTask(false);
                    task.setCallback(this);
                    task.execute();
                } else {
                    primaryPromoPackage = packageName;

                }
            } else {
                // On failure, a secondary package already filled by a successful first fetch is
                // kept. primary always gets its fallback.
                if (secondaryPromoPackage == null) {
                    secondaryPromoPackage = "com.example.showmemyprofilevisitors";
                }
                primaryPromoPackage = "com.example.aniball";
            }
        }
    }

    private void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.default_remote_settings);
        // An expiration of 0 asks for fresh values instead of cached ones.
        final long cacheExpiration = 0;
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // On failure the values still come from what was last activated, or from
                        // the XML defaults.
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();

                        }

                        oneTimeOffer = remoteConfig.getBoolean("oneTimeOffer");
                        if (oneTimeOffer) {
                            // A remote "true" only counts if the offer has not been shown before
                            // on this device.
                            oneTimeOffer = !defaultPrefs.getBoolean("oneTimeOfferShown", false);
                        }
                        // The prompt runs after the config is read, so the offer decision is known
                        // first.
                        showRatingPrompt();
                    }
                });
    }

    private void showRatingPrompt() {
        // No prompt while an offer is pending or after the user opted out. Launches are only
        // recorded when the prompt is allowed.
        if (!oneTimeOffer && !defaultPrefs.getBoolean("doNotShowAgain", false)) {
            AppRater appRater = new AppRater();
            appRater.recordLaunch(new WeakReference<>(Overview.this));
            Long date_firstLaunch = defaultPrefs.getLong("date_firstLaunch", 0);
            // Needs at least 4 recorded launches and one hour since the first launch. Example:
            // launch_count 4 with first launch at T shows the dialog from T+3600000 ms onward.
            if (defaultPrefs.getLong("launch_count", 0) >= 4) {
                if (System.currentTimeMillis() >= date_firstLaunch + (3600 * 1000)) {
                    appRater.showRateDialog(new WeakReference<>(Overview.this));
                }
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
        // The handler is recreated if it is null, so a menu tap always has one.
        if (menuHandler == null)
            menuHandler = new MenuActionHandler();
        menuHandler.handleMenuItem(id, this);
        return true;
    }


}
