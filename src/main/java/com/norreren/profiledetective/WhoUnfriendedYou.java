/*
 * Shows friend-change statistics from a local database and lets the user refresh them. Refresh
 * opens a loading dialog and runs InternetCheckTask; if connected, it starts FriendsFetchTask.
 * Results come back through onChecked and onFailed, which run on the UI thread, update the stats
 * and close the dialog. The changes and deactivated buttons open list dialogs filled from the
 * database. Banner and interstitial ads load unless the "system" preferences hold noAds = "yes".
 * The single dialog field is shared by every dialog, so dismissDialog closes whichever was shown
 * last.
 */
package com.norreren.profiledetective;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the callback target for both background tasks; each callback switches to the UI thread
 * and checks isFinishing before touching views.
 */
public class WhoUnfriendedYou extends AppCompatActivity implements FriendsFetchTask.FinishedListener, InternetCheckTask.ConnectionCallback {

    FriendsDatabaseHelper friendsDatabase;
    SharedPreferences prefs;
    MenuActionHandler menuHandler;

    TextView numberOfFriendsView, newFriendsView, lostFriendsView, inactiveFriendsView, newDeactivatedView, newReactivatedView, dateView;
    Button changesButton, deactivatedButton, refreshButton;
    ChangesAdapter changesAdapter;
    DeactivatedAdapter deactivatedAdapter;
    FriendsResult friendsData;
    ArrayList<String> deactivatedList;
    ListView listView;
    InterstitialAd interstitialAd;
    /**
     * Only one dialog reference is kept: the loading, list and no-internet dialogs each overwrite
     * it.
     */
    AlertDialog dialog;
    ProgressBar progressBar;
    /**
     * noAdsValue is read once in onCreate. interstitialAd stays null when it is "yes", which is
     * why every use checks the same flag first.
     */
    String noAdsValue, interstitialId;
    AdRequest adRequest;
    private FirebaseAnalytics analytics;

    AdView adView;

    /**
     * Starts at 5, so the first list-dialog click reaches 6 and shows an interstitial. After the
     * reset to 1, it takes five more clicks (2 through 6) to show the next one.
     */
    int clickCount = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_who_unfriended_you);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //initialize analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // The "system" file is separate from the default preferences; it carries the noAds flag
        // that AppRater writes during its one-time offer.
        SharedPreferences systemPrefs = getSharedPreferences("system", MODE_PRIVATE);

        noAdsValue = systemPrefs.getString("noAds", "-");

        menuHandler = new MenuActionHandler();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //initialize variables
        numberOfFriendsView = (TextView) findViewById(R.id.textViewNumberOfFriends);
        newFriendsView = (TextView) findViewById(R.id.textViewNewFriends);
        lostFriendsView = (TextView) findViewById(R.id.textViewLostFriends);
        inactiveFriendsView = (TextView) findViewById(R.id.textViewInactiveFriends);
        newDeactivatedView = (TextView) findViewById(R.id.textViewNewDeactivated);
        newReactivatedView = (TextView) findViewById(R.id.textViewNewReactivated);
        dateView = (TextView) findViewById(R.id.textViewDate);

        refreshButton = (Button) findViewById(R.id.buttonRefresh);
        changesButton = (Button) findViewById(R.id.buttonChanges);
        deactivatedButton = (Button) findViewById(R.id.buttonDeactivated);

        friendsDatabase = new FriendsDatabaseHelper(this, null, null, 1);

        adView = (AdView) findViewById(R.id.adView2);
        // adView must be found before loadAds, which either loads an ad into it or hides it.
        loadAds();

        // The loading dialog is stored in dialog and its bar in progressBar before the check
        // starts. onChecked hands progressBar to the fetch task, and later callbacks dismiss
        // dialog.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(WhoUnfriendedYou.this, R.style.MyDialogTheme);
                LayoutInflater inflater = getLayoutInflater();
                final View dialogLayout = inflater.inflate(R.layout.dialog_loading, null);
                builder.setView(dialogLayout);

                progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progressBar);

                builder.setCancelable(false);

                dialog = builder.show();

                InternetCheckTask checkTask = new InternetCheckTask();
                checkTask.setCallback(WhoUnfriendedYou.this);
                checkTask.execute("1");
            }
        });

        // Each open counts toward the interstitial and rebuilds the adapter from the database, so
        // the list reflects the latest fetch.
        changesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                incrementClickCount();

                AlertDialog.Builder builder = new AlertDialog.Builder(WhoUnfriendedYou.this, R.style.MyDialogTheme);
                LayoutInflater inflater = getLayoutInflater();
                final View dialogLayout = inflater.inflate(R.layout.dialog_listview, null);
                builder.setView(dialogLayout);

                listView = (ListView) dialogLayout.findViewById(R.id.listViewDialog);
                // listView must point at this dialog's list before loadChanges, which attaches the
                // adapter to whatever listView holds.
                loadChanges();

                TextView textView = (TextView) dialogLayout.findViewById(R.id.textViewHistory);
                TextView title = (TextView) dialogLayout.findViewById(R.id.textViewLabel);
                title.setVisibility(View.GONE);
                // An empty result replaces the list's header text with the no-changes message.
                if (changesAdapter.getCount() == 0) {

                    textView.setText(getString(R.string.nochanges));
                }

                builder.setCancelable(true)
                        .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!isFinishing()) {
                                    dismissDialog();
                                }
                            }
                        }).setIcon(R.mipmap.ic_launcher);

                dialog = builder.show();
            }
        });

        // Same flow as the changes dialog but over deactivated names, with a header that depends
        // on whether the list is empty.
        deactivatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                incrementClickCount();

                AlertDialog.Builder builder = new AlertDialog.Builder(WhoUnfriendedYou.this, R.style.MyDialogTheme);
                LayoutInflater inflater = getLayoutInflater();
                final View dialogLayout = inflater.inflate(R.layout.dialog_listview, null);
                builder.setView(dialogLayout);

                listView = (ListView) dialogLayout.findViewById(R.id.listViewDialog);
                loadDeactivated();

                TextView textView = (TextView) dialogLayout.findViewById(R.id.textViewHistory);
                TextView title = (TextView) dialogLayout.findViewById(R.id.textViewLabel);
                title.setVisibility(View.GONE);
                if (deactivatedAdapter.getCount() == 0) {

                    textView.setText("None of your friends have deactivated profiles currently");
                } else {
                    textView.setText("Currently Deactivated Profiles:");
                }

                builder.setCancelable(true)
                        .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!isFinishing()) {
                                    dismissDialog();
                                }
                            }
                        }).setIcon(R.mipmap.ic_launcher);

                dialog = builder.show();
            }
        });

        //if it's the first time using the app
        if (!prefs.contains("NotFirstUse3")) {

            refreshButton.callOnClick();
        } else {
            showStats();
            showInterstitial();
        }
    }

    /**
     * With ads on, this initializes the ads SDK, loads the banner, creates the interstitial and
     * loads its first request. Closing an interstitial loads the next one, so a fresh ad is
     * prepared. With noAds set to "yes", the banner is hidden and no interstitial is created.
     */
    private void loadAds() {
        //Load banner and interstitial
        if (!noAdsValue.matches("yes")) {

            MobileAds.initialize(this, getString(R.string.app_ad_id));
            interstitialId = getString(R.string.secret_who_unfriended_inter);

            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            //Interstitial ad
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialId);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialRequest();
                }
            });

            loadInterstitialRequest();
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    private void incrementClickCount() {

        clickCount += 1;

        if (clickCount == 6) {

            showInterstitial();
            clickCount = 1;
        }
    }

    /**
     * Queries all friend changes and builds the adapter from five parallel lists; the adapter is
     * attached only when the start-date list is non-null.
     */
    public void loadChanges() {
        //retrieve data from the database
        friendsData = friendsDatabase.getFriendChanges();

        changesAdapter = new ChangesAdapter(this, friendsData.getStartDates(), friendsData.getEndDates(), friendsData.getUsernames(), friendsData.getNames(), friendsData.getChanges());

        //adapter to populate listview
        if (friendsData.getStartDates() != null) {
            listView.setAdapter(changesAdapter);
        }
    }

    /**
     * Queries the deactivated names and builds the adapter; it is attached only when the query
     * returned a non-null list.
     */
    public void loadDeactivated() {

        //retrieve data from the database
        deactivatedList = friendsDatabase.getFriendNames();

        deactivatedAdapter = new DeactivatedAdapter(this, deactivatedList);

        //adapter to populate listview
        if (deactivatedList != null) {
            listView.setAdapter(deactivatedAdapter);
        }
    }

    private void loadInterstitialRequest() {

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Counts today's changes by passing today's date, formatted dd/MM/yyyy with a fixed US locale,
     * as the database key. The returned array is read in order: new friends, lost friends,
     * reactivated, deactivated. The totals and last date come from default preferences and show
     * "N.A." when absent.
     */
    private void showStats() {
        //calculate the number of changes on this day
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String shortDate = simpleDateFormat.format(new Date());

        //retrieve the stats
        String[] stats = friendsDatabase.countChangeTypes(shortDate);

        String newFriends = stats[0];
        String lostFriends = stats[1];
        String newReactivated = stats[2];
        String newDeactivated = stats[3];

        String date = prefs.getString("lastDate", "N.A.");
        dateView.setText(date);

        String numFriends = prefs.getString("numberOfFriends", "N.A.");
        numberOfFriendsView.setText(numFriends);

        String inactive = prefs.getString("deactivatedFriends", "N.A.");
        inactiveFriendsView.setText(inactive);

        newFriendsView.setText(newFriends);
        lostFriendsView.setText(lostFriends);
        newDeactivatedView.setText(newDeactivated);
        newReactivatedView.setText(newReactivated);
    }

    /**
     * Checks the ad flag before touching interstitialAd, which is null when ads are off. An ad
     * that is still loading is skipped, not waited for.
     */
    private void showInterstitial() {

        if (!noAdsValue.matches("yes")) {
            if (interstitialAd.isLoaded()) {

                interstitialAd.show();
            }
        }
    }

    /**
     * Failure path of the fetch. It logs the top stack frame of whichever of exception or error is
     * set, as "class/method:line", to analytics. It then still starts the alarm, closes the
     * loading dialog and redraws the stats from what the database holds.
     */
    @Override
    public void onFailed(final Exception exception, final Error error) {

        runOnUiThread(new Runnable() {
            public void run() {

                if (!isFinishing()) {
                    if (exception != null) {

                        // Any exception while building the log entry, such as stackTrace[0] on an
                        // empty trace, is swallowed so the cleanup below still runs.
                        try {
                            Bundle bundle = new Bundle();
                            StackTraceElement[] stackTrace = exception.getStackTrace();
                            StackTraceElement stackTraceElement = stackTrace[0];

                            String message = stackTraceElement.getClassName() + "/" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber();
                            bundle.putString("message", message);
                            analytics.logEvent("exception", bundle);
                        } catch (Exception x) {

                        }
                    } else if (error != null) {

                        try {
                            Bundle bundle = new Bundle();
                            StackTraceElement[] stackTrace = error.getStackTrace();
                            StackTraceElement stackTraceElement = stackTrace[0];

                            String message = stackTraceElement.getClassName() + "/" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber();
                            bundle.putString("message", message);
                            analytics.logEvent("catcherror", bundle);
                        } catch (Exception x) {

                        }
                    }

                    // UnfriendedAlarmStarter is built for its constructor's effect; the instance
                    // isn't kept.
                    new UnfriendedAlarmStarter(WhoUnfriendedYou.this);
                    dismissDialog();
                    showStats();
                    showInterstitial();
                }
            }
        });
    }

    /**
     * When connected, starts FriendsFetchTask with weak references to this activity and the
     * loading dialog's progress bar, leaving the loading dialog open for the fetch callbacks to
     * close. When not connected, replaces the loading dialog with a cancelable no-internet dialog.
     */
    @Override
    public void onChecked(final boolean connected) {

        runOnUiThread(new Runnable() {
            public void run() {

                if (!isFinishing()) {
                    if (connected) {
                        FriendsFetchTask fetchTask = new FriendsFetchTask(new WeakReference<Context>(WhoUnfriendedYou.this), new WeakReference<ProgressBar>(progressBar), "activity");
                        fetchTask.setListener(WhoUnfriendedYou.this);
                        fetchTask.execute();
                    } else {

                        // The loading dialog must be closed before dialog is overwritten by the
                        // no-internet dialog; otherwise it would stay on screen with no reference
                        // left to dismiss it.
                        if (!isFinishing()) {
                            dismissDialog();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(WhoUnfriendedYou.this, R.style.MyDialogTheme);
                        LayoutInflater inflater = getLayoutInflater();
                        final View dialogLayout = inflater.inflate(R.layout.dialog_no_internet, null);
                        builder.setView(dialogLayout);


                        Button done_button = (Button) dialogLayout.findViewById(R.id.buttonOk);

                        done_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!isFinishing()) {
                                    dismissDialog();
                                }
                            }
                        });

                        builder.setCancelable(true);
                        dialog = builder.show();

                    }
                }
            }
        });
    }

    /**
     * The null check covers the case where no dialog has been shown yet, such as onDestroy before
     * any button press.
     */
    private void dismissDialog() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The switch has only a default branch, so every item goes to MenuActionHandler, which is
     * recreated here if the field is null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            default:
                //let the menu handler act on the selected item
                int id = item.getItemId();

                if (menuHandler == null) {
                    menuHandler = new MenuActionHandler();
                }

                menuHandler.handleMenuItem(id, this);
                return true;
        }
    }

    /**
     * The current dialog is dismissed before the activity is torn down, so no dialog window stays
     * attached to the destroyed activity.
     */
    @Override
    public void onDestroy() {

        dismissDialog();
        super.onDestroy();
    }
}
