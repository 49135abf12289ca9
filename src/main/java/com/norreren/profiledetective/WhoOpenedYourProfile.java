/*
 * Shows a list of profile ids taken from the user's Facebook find-friends page, with ads and a
 * per-profile detail dialog. On start it shows a loading dialog and checks the connection. If the
 * last run was in the same hour of the same day, it shows the stored list; otherwise it fetches
 * the page through FriendsPageFetcher and extracts ids with FriendSampler. If that yields nothing,
 * it loads the page in a hidden WebView and feeds the page's HTML back through a JavaScript bridge
 * to the same sampler. Every background callback hops to the UI thread and does nothing once the
 * activity is finishing.
 */
package com.norreren.profiledetective;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements four callback interfaces so the background tasks can report back to this activity,
 * which then drives the next step of the fetch chain.
 */
public class WhoOpenedYourProfile extends AppCompatActivity implements InternetCheckTask.ConnectionCallback, ProfileTitleTask.TitleCallback, FriendsPageFetcher.ResultListener, FriendSampler.SampleListener {
    String profileUrl;
    String positionLabel;
    String profileId;
    SharedPreferences prefs;
    FriendsDatabaseHelper friendsDatabase;
    AdView adView;
    AdRequest adRequest;
    InterstitialAd interstitialAd;
    String interstitialAdId;
    private Button openProfileButton;
    private Button closeButton;
    ListView followerListView;
    StalkersAdapter followerAdapter;
    WebView webView;
    WebSettings webSettings;
    private FirebaseAnalytics analytics;
    /**
     * Holds the "noAds" flag read in onCreate; only the exact text "yes" turns ads off, and the
     * default "-" leaves them on.
     */
    String adsRemoved;
    private int changeIconRes;
    /**
     * The current hour and day are stored by showFollowers and compared against the last stored
     * pair on the next start.
     */
    private int currentHour;
    private int currentDay;
    private int lastHour;
    private int lastDay;
    MenuActionHandler menuHandler;
    ArrayList<String> followerNames;
    ArrayList<String> followerIds;
    ArrayList<String> cachedNames;
    ArrayList<String> previousFollowers;
    ProgressBar progressBar;
    Button loadListButton;
    /**
     * Holds whichever dialog was shown last: the loading, no-internet or profile dialog.
     * dismissDialog and onDestroy therefore close only the most recent one.
     */
    public AlertDialog loadingDialog;
    /**
     * Starts at 5 so the first list click brings it to 6 and triggers the interstitial check
     * straight away.
     */
    int clickCount = 5;
    /**
     * Set once the bridge has received page HTML, so later page loads neither reset the progress
     * nor start a second sampler.
     */
    private boolean htmlLoaded = false;
    /**
     * Reset each time a profile dialog opens, so only the first title callback fills that dialog.
     */
    private boolean titleShown = false;
    private TextView nameView;
    private ProgressBar webProgressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the ad-removal flag from the private "system" preferences file, separate from the
        // default preferences used for timestamps.
        final SharedPreferences prefsTemp = getSharedPreferences("system", MODE_PRIVATE);
        adsRemoved = prefsTemp.getString("noAds", "-");
        menuHandler = new MenuActionHandler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_who_opened_your_profile);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        analytics = FirebaseAnalytics.getInstance(this);


        setSupportActionBar(toolbar);
        followerNames = new ArrayList<>();
        followerIds = new ArrayList<>();
        cachedNames = new ArrayList<>();
        previousFollowers = new ArrayList<>();
        friendsDatabase = new FriendsDatabaseHelper(this, null, null, 1);
        webView = (WebView) findViewById(R.id.webView);
        followerListView = (ListView) findViewById(R.id.listView);
        loadListButton = (Button) findViewById(R.id.buttonLoadList);

        initAds();
        // Shown only after a failed connection check; hiding it and reopening the loading dialog
        // restarts the whole chain.
        loadListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadListButton.setVisibility(View.GONE);
                showLoadingDialog();
            }
        });

        // The first load starts immediately, without waiting for the button.
        showLoadingDialog();
    }

    private void initAds() {
        // When ads are removed the interstitial is never created, so every later use of it sits
        // behind the same flag check.
        if (!adsRemoved.matches("yes")) {

            final String admobId = getString(R.string.app_ad_id);
            MobileAds.initialize(this, admobId);
            interstitialAdId = getString(R.string.secret_who_opened_inter);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialAdId);
            // Requests a fresh interstitial as soon as one is closed, so one is usually loaded by
            // the next click threshold.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestInterstitial();
                }
            });
            requestInterstitial();
        }
    }

    //inters
    private void requestInterstitial() {
        final AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }

    //shows the loading dialog and starts the first fetch
    private void showLoadingDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        final View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        builder.setView(dialogLayout);
        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progressBar);
        // The loading dialog can't be cancelled; it closes only through dismissDialog when a
        // result, a failure or the no-internet dialog arrives.
        builder.setCancelable(false);
        loadingDialog = builder.show();
        // The dialog has to exist first because its progress bar is handed to the fetch and
        // sampler steps.
        startFirstFetch();
    }

    //checks the internet connection before the first fetch
    private void startFirstFetch() {
        final InternetCheckTask checkTask = new InternetCheckTask();
        checkTask.setCallback(this);
        checkTask.execute("1");
    }

    @Override
    public void onChecked(final boolean connected) {
        // The check reports from a background thread, so UI work is posted here and skipped if the
        // activity is finishing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    if (connected) {
                        // Example: a stored hour of 14 on day 100, and now 14:50 on day 100, shows
                        // the stored list; at 15:05 it fetches again. DAY_OF_YEAR starts at 1, so
                        // the stored default of 0 never matches on a first run.
                        final Calendar date = Calendar.getInstance();
                        currentHour = date.get(Calendar.HOUR_OF_DAY);
                        currentDay = date.get(Calendar.DAY_OF_YEAR);
                        lastHour = prefs.getInt("lastTimeHourOfDay", 0);
                        lastDay = prefs.getInt("lastTimeDayOfYear", 0);

                        //if user has opened the activity in the same hour shows old result. no new fetch
                        if (currentHour == lastHour && currentDay == lastDay) {
                            showFollowers(true, null);
                        } else {
                            startFollowerFetch();
                        }
                    } else {
                        // Closes the loading dialog, shows the retry button and puts a no-internet
                        // dialog in its place.
                        dismissDialog();
                        loadListButton.setVisibility(View.VISIBLE);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(WhoOpenedYourProfile.this, R.style.MyDialogTheme);
                        final View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_no_internet, null);
                        builder.setView(dialogLayout);
                        final Button okBtn = (Button) dialogLayout.findViewById(R.id.buttonOk);
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissDialog();
                            }
                        });
                        builder.setCancelable(true);
                        // Stored in loadingDialog so the OK button's dismissDialog call closes
                        // this dialog.
                        loadingDialog = builder.show();
                    }
                }
            }
        });
    }

    private void loadFriendsPage() {
        // The progress scale is 0 to 500. This step sets 100 when the page starts and 200 when it
        // finishes, leaving the rest to the sampler that receives the bar.
        progressBar.setMax(500);
        webSettings = webView.getSettings();
        // Sends a desktop browser user agent instead of the WebView default.
        webSettings.setUserAgentString("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201");
        webSettings.setBuiltInZoomControls(false);
        // Images are skipped because only the page's HTML is needed.
        webSettings.setLoadsImagesAutomatically(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                progressBar.setProgress(100);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // onPageFinished can fire again after redirects; once HTML has arrived, the
                // progress isn't pulled back to 200.
                if (!htmlLoaded) {
                    progressBar.setProgress(200);
                }

                //passes the page html to the JS interface
                webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
        // Registered before the page loads so that the script injected in onPageFinished can find
        // window.HtmlViewer.
        webView.addJavascriptInterface(new JsBridge(), "HtmlViewer");
        webView.loadUrl("https://www.facebook.com/find-friends/browser/");
    }

    //init the listView
    private void showFollowers(final boolean isOldList, final ArrayList<String> followerList) {
        // For a stored list the argument is null, and the returned list is the one displayed. For
        // a new list the returned list is only used to look up each id's earlier rank.
        final ArrayList<String> followers = friendsDatabase.replaceFollowers(followerList);
        final SharedPreferences.Editor editor = prefs.edit();
        // Records this run's hour and day, which is what the same-hour check in onChecked compares
        // against next time.
        editor.putInt("lastTimeHourOfDay", currentHour);
        editor.putInt("lastTimeDayOfYear", currentDay);
        editor.apply();
        if (isOldList) {
            followerAdapter = new StalkersAdapter(WhoOpenedYourProfile.this, adsRemoved, followers);
        } else {
            followerAdapter = new StalkersAdapter(WhoOpenedYourProfile.this, adsRemoved, followerList);
        }
        dismissDialog();
        followerListView.setAdapter(followerAdapter);

        followerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // With ads on, clicks cycle the counter: the first click makes 6 and shows a
                // loaded interstitial, then it resets to 1. Two more clicks reach 3, the offer
                // check, and three more reach 6 again.
                if (!adsRemoved.matches("yes")) {
                    clickCount += 1;
                    //one-time offer dialog logics
                    if (clickCount == 3 && Overview.oneTimeOffer) {
                        editor.putBoolean("oneTimeOfferShown", true).apply();
                        final AppRater appRater = new AppRater();
                        appRater.showOneTimeOfferDialog(new WeakReference<>(WhoOpenedYourProfile.this));
                    }
                    //inters logic
                    if (clickCount == 6) {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                        clickCount = 1;
                    }
                }
                // Positions are zero-based in the list but shown one-based, so position 0 becomes
                // "Follower 1".
                positionLabel = "Follower " + (position + 1);
                int changeInPosition;
                // changeInPosition is the id's one-based rank in the list returned by
                // replaceFollowers, or 0 if the id isn't there. For a stored list it always equals
                // the displayed rank.
                if (isOldList) {
                    profileId = String.valueOf(followers.get(position));
                    changeInPosition = position + 1;
                } else {
                    changeInPosition = followers.indexOf(followerList.get(position)) + 1;
                    profileId = String.valueOf(followerList.get(position));
                }
                profileUrl = "https://www.facebook.com/" + profileId;

                // Example: the item shown third (position 2) found at index 4 gives 5 > 3, so an
                // up arrow. Found at index 0 gives 1 < 3, so a down arrow. Not found gives 0, also
                // an up arrow.
                if (changeInPosition == position + 1) {
                    changeIconRes = R.drawable.ic_no_change;
                } else if (changeInPosition == 0 || changeInPosition > position + 1) {
                    changeIconRes = R.drawable.ic_up_arrow;
                } else {
                    changeIconRes = R.drawable.ic_down_arrow;
                }

                // Each click builds a new detail dialog and replaces loadingDialog with it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(WhoOpenedYourProfile.this);
                final View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_webview, null);
                builder.setView(dialogLayout);
                adView = (AdView) dialogLayout.findViewById(R.id.adView2);
                if (!adsRemoved.matches("yes")) {
                    adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                } else {
                    adView.setVisibility(View.GONE);
                }

                final WebView dialogWebView = (WebView) dialogLayout.findViewById(R.id.webView);
                final TextView positionText = (TextView) dialogLayout.findViewById(R.id.textViewPosition);
                final ImageView changeIcon = (ImageView) dialogLayout.findViewById(R.id.imageViewChange);
                final ImageView profilePic = (ImageView) dialogLayout.findViewById(R.id.imageViewProfilePic);
                changeIcon.setImageResource(changeIconRes);
                changeIcon.setVisibility(View.VISIBLE);
                profilePic.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load("https://graph.facebook.com/" + profileId + "/picture?width=250&height=250")
                        .into(profilePic);
                positionText.setVisibility(View.VISIBLE);
                positionText.setText(positionLabel);

                dialogWebView.setVisibility(View.GONE);
                final WebSettings dialogWebSettings = dialogWebView.getSettings();
                dialogWebSettings.setLoadsImagesAutomatically(true);
                dialogWebSettings.setJavaScriptEnabled(true);
                dialogWebSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
                // Must be reset before the title task runs, or onTitleFetched would ignore the
                // callback for this dialog.
                titleShown = false;
                nameView = (TextView) dialogLayout.findViewById(R.id.textViewName);
                webProgressBar = (ProgressBar) dialogLayout.findViewById(R.id.progressBarWebView);
                openProfileButton = (Button) dialogLayout.findViewById(R.id.buttonOpenProfileInBrowser);
                // Both buttons stay invisible until the title arrives. Because the dialog can't be
                // cancelled, the close button is the only way out.
                openProfileButton.setVisibility(View.INVISIBLE);
                openProfileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent profileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl));
                        startActivity(profileIntent);
                    }
                });
                closeButton = (Button) dialogLayout.findViewById(R.id.buttonCloseDialog);
                closeButton.setVisibility(View.INVISIBLE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
                // Looks up the title for the clicked id in the background and reports through
                // onTitleFetched.
                final ProfileTitleTask titleTask = new ProfileTitleTask(profileId);
                titleTask.setCallback(WhoOpenedYourProfile.this);
                titleTask.execute();

                // The dialog window is stretched to full screen after showing; getWindow can be
                // null, hence the check.
                builder.setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false);
                loadingDialog = builder.show();
                if (loadingDialog.getWindow() != null) {
                    loadingDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                }
            }
        });
    }

    @Override
    public void onTitleFetched(final String title, final Exception e, final Error error) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Fills the views of the most recent detail dialog and reveals its buttons. The
                // exception and error arguments aren't used here.
                if (!isFinishing() && !titleShown) {
                    titleShown = true;
                    webProgressBar.setVisibility(View.GONE);
                    nameView.setText(title);
                    nameView.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    openProfileButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //starts the friends page fetch
    private void startFollowerFetch() {
        // Shows early progress on the 0–500 scale before the background page fetch starts.
        progressBar.setMax(500);
        progressBar.setProgress(100);
        final FriendsPageFetcher fetchFriends = new FriendsPageFetcher();
        fetchFriends.setListener(this);
        fetchFriends.execute();

    }

    @Override
    public void onResult(final String body, final Exception e) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    logException(e);
                    if (body != null) {
                        // The sampler gets only a weak reference to the progress bar, so a running
                        // sampler doesn't keep the dialog's views alive.
                        final FriendSampler friendSampler = new FriendSampler(new WeakReference<>(progressBar), body);
                        friendSampler.setListener(WhoOpenedYourProfile.this);
                        friendSampler.execute();
                    } else {
                        //falls back to loading the page in the webView
                        loadFriendsPage();
                    }
                }
            }
        });
    }

    @Override
    public void onResult(final ArrayList<String> followers, final Exception e) {
        //shows the sampled list or falls back to the webView
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    logException(e);
                    if (followers == null || followers.size() <= 0) {
                        loadFriendsPage();
                    } else {
                        showFollowers(false, followers);
                    }
                }
            }
        });
    }

    private void logException(final Exception e) {
        if (e != null) {
            try {
                final Bundle params = new Bundle();
                // Reports only the top stack frame as class/method:line to analytics.
                final StackTraceElement trace = e.getStackTrace()[0];
                params.putString("message", trace.getClassName() + "/" + trace.getMethodName() + ":" + trace.getLineNumber());
                Log.d("baba", trace.getClassName() + "/" + trace.getMethodName() + ":" + trace.getLineNumber());
                analytics.logEvent("exception", params);
            } catch (Exception ex) {
                //empty stackTraceArray
            }
        }
    }

    //dismisses the currently shown dialog
    private void dismissDialog() {
        // Safe to call whether or not a dialog exists or is still showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    //happens on menu create
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    //action bar
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Recreates the handler if it's missing so menu clicks are always handled; every item is
        // reported as consumed.
        if (menuHandler == null) {
            menuHandler = new MenuActionHandler();
        }
        menuHandler.handleMenuItem(id, WhoOpenedYourProfile.this);
        return true;
    }

    //on back press or exit happens
    @Override
    public void onDestroy() {
        // Closes an open dialog so its window isn't left attached to a destroyed activity.
        dismissDialog();
        super.onDestroy();
    }

    //JS interface
    class JsBridge implements FriendSampler.SampleListener {
        //called from the page's JS with the page html
        @JavascriptInterface
        public void showHTML(final String html) {
            // The HTML is sampled only once, no matter how many page loads call back.
            if (!htmlLoaded) {
                htmlLoaded = true;
                final FriendSampler friendSampler = new FriendSampler(new WeakReference<>(progressBar), html);
                friendSampler.setListener(this);
                friendSampler.execute();
            }
        }

        @Override
        public void onResult(final ArrayList<String> followers, final Exception e) {
            // JavaScript interface methods run on a WebView background thread, so the result is
            // posted to the UI thread.
            WhoOpenedYourProfile.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing()) {
                        logException(e);
                        if (followers != null && followers.size() > 0) {
                            showFollowers(false, followers);
                        } else {
                            dismissDialog();
                        }
                    }
                }
            });
        }
    }
}
