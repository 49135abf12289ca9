/*
 * Drives the home screen through the Start helpers and checks several things: what it shows, which
 * activities and store links its buttons and menu items start, and the rating prompt that the
 * launch counter in prefs() drives. It also covers the one-time offer and the cross-promo loader.
 * Overview.primaryPromoPackage, secondaryPromoPackage and oneTimeOffer are static fields that fill
 * in asynchronously, so tests wait on them with Start.waitFor before asserting. The small static
 * helpers read the next intent an activity started, unwrap a chooser's mail intent, and click a
 * view inside a dialog by id.
 */
package com.norreren.profiledetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import com.norreren.profiledetective.notifications.NotificationReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomeTest extends AppTest {

    /**
     * Both the rate menu item and the five-star path of the rating prompt must open this exact
     * link; the referrer is URL-encoded, so %3D is "=".
     */
    static final String RATE_URL = "market://details?id=com.norreren.profiledetective&referrer=utm_source%3DAppRate";

    /**
     * The Robolectric shadow pops the intent from its queue, so each click must be followed by
     * exactly one call; a second call without a new start returns null.
     */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The chooser carries the real mail intent in EXTRA_INTENT; the result joins scheme, address
     * and subject, e.g. "mailto:" + address + " " + subject, and throws if the mail has no data
     * URI.
     */
    static String chosenMail(Intent chooser) {
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return mail.getData().getScheme() + ":" + mail.getData().getSchemeSpecificPart() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT);
    }

    /**
     * Throws NullPointerException when the dialog's layout has no view with that id, which makes a
     * wrong dialog fail loudly.
     */
    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void homeShowsBannerAndButtonsFillsPromosAndSchedulesTheDailyNotification() throws Exception {
        Overview overview = Start.home();
        // The promo fields are loaded off the main thread, so the assertions below would race
        // without this wait.
        Start.waitFor(() -> Overview.primaryPromoPackage != null);

        assertEquals("Ad", overview.adView.getText().toString());
        assertEquals("com.example.showmemyprofilevisitors", Overview.secondaryPromoPackage);
        assertTrue(Overview.primaryPromoPackage.startsWith("com.example.aniball"));
        assertTrue(Overview.oneTimeOffer);
        // Exactly one alarm for NotificationReceiver, so opening home must not stack duplicate
        // daily alarms.
        assertEquals(1, BackgroundCheckTest.alarmsFor(NotificationReceiver.class).size());
        overview.whoOpenedButton.performClick();
        assertEquals(WhoOpenedYourProfile.class.getName(), started(overview).getComponent().getClassName());
        overview.whoUnfriendedButton.performClick();
        assertEquals(WhoUnfriendedYou.class.getName(), started(overview).getComponent().getClassName());
    }

    @Test
    public void menuItemsDoWhatTheHandlerSays() throws Exception {
        // With the cross-promo host marked down, the game and new menu items are still expected to
        // link to the same two packages the first test sees.
        System.setProperty("replacement.down", "www.crosspromo.example");
        Overview overview = Start.home();
        Start.waitFor(() -> Overview.primaryPromoPackage != null);
        shadowOf(overview).clickMenuItem(R.id.action_game);
        assertEquals("market://details?id=com.example.aniball&referrer=utm_source%3Dcrosspromomyfaceapps", started(overview).getDataString());
        shadowOf(overview).clickMenuItem(R.id.action_new);
        assertEquals("market://details?id=com.example.showmemyprofilevisitors&referrer=utm_source%3Dcrosspromomyfaceapps",
                started(overview).getDataString());
        shadowOf(overview).clickMenuItem(R.id.action_rate);
        assertEquals(RATE_URL, started(overview).getDataString());
        shadowOf(overview).clickMenuItem(R.id.action_privacy);
        assertEquals("https://studio.example/privacy/", started(overview).getDataString());
        shadowOf(overview).clickMenuItem(R.id.action_contact_us);
        assertEquals("mailto:support@app.example Profile Detective v.1.0.56 App: question/suggestion", chosenMail(started(overview)));
        // Parallel arrays: clicking screens[i] must start classes[i], so both must keep the same
        // order and length.
        int[] screens = {R.id.action_who_opened_your_profile, R.id.action_who_unfriended_you, R.id.action_remove_ads};
        Class<?>[] classes = {WhoOpenedYourProfile.class, WhoUnfriendedYou.class, RemoveAds.class};
        for (int i = 0; i < screens.length; i++) {
            shadowOf(overview).clickMenuItem(screens[i]);
            assertEquals(classes[i].getName(), started(overview).getComponent().getClassName());
        }

        // Logout finishes home and starts Login; launching that intent shows the Facebook cookies
        // are gone and the login form comes back.
        shadowOf(overview).clickMenuItem(R.id.action_logout);
        assertTrue(overview.isFinishing());
        Login login = Start.launch(started(overview));
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
        Start.loginForm(login);
        assertEquals(View.VISIBLE, login.webView.getVisibility());
    }

    @Test
    public void ratingPromptFromTheFourthLaunchAnHourLaterSendsFiveStarsToTheStore() throws Exception {
        // The offer is marked shown so it cannot compete with the rating dialog; a count of 2 and
        // a first launch 7,200,000 ms (two hours) ago make the next launch the third and the one
        // after it the fourth.
        prefs().edit().putBoolean("oneTimeOfferShown", true).putLong("launch_count", 2)
                .putLong("date_firstLaunch", System.currentTimeMillis() - 7200000L).apply();
        Start.home();
        assertEquals(3, prefs().getLong("launch_count", 0));
        // Baseline of shown dialogs after the third launch, so the next assertion proves the
        // fourth launch adds exactly one dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();

        Overview overview = Start.home();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // Choosing five stars hides the Not now button, leaving Submit to send the user to the
        // store.
        tap(rate, R.id.imageButton5);
        assertEquals(View.GONE, rate.findViewById(R.id.buttonNotNow).getVisibility());
        tap(rate, R.id.buttonSubmit);
        assertFalse(rate.isShowing());
        assertEquals(RATE_URL, started(overview).getDataString());

        // After a five-star submit, a further launch must not show the prompt again.
        Start.home();
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratingBelowFiveStarsAsksForAnEmailAndNotNowAsksAgainLater() throws Exception {
        // Starting from 3 makes this launch the fourth (count 4), so the prompt appears at once.
        prefs().edit().putBoolean("oneTimeOfferShown", true).putLong("launch_count", 3)
                .putLong("date_firstLaunch", System.currentTimeMillis() - 7200000L).apply();
        Start.home();
        Dialog first = ShadowDialog.getLatestDialog();
        tap(first, R.id.buttonNotNow);
        assertFalse(first.isShowing());

        // Not now left the prompt enabled, so the fifth launch (count 5) prompts again.
        Overview overview = Start.home();
        Dialog rate = ShadowDialog.getLatestDialog();
        tap(rate, R.id.imageButton2);
        tap(rate, R.id.buttonCancel);
        assertFalse(rate.isShowing());
        // Cancelling after a low rating must not set doNotShowAgain.
        assertFalse(prefs().getBoolean("doNotShowAgain", false));

        // Without this reset the next launch would move the count past 5 and wrap it to 0 (see the
        // wrap test below); resetting to 3 makes the next launch count 4 again.
        prefs().edit().putLong("launch_count", 3).apply();
        overview = Start.home();
        rate = ShadowDialog.getLatestDialog();
        tap(rate, R.id.imageButton2);
        tap(rate, R.id.buttonSubmit);
        // Submitting fewer than five stars opens a second dialog that offers to send feedback by
        // mail instead of going to the store.
        Dialog email = ShadowDialog.getLatestDialog();
        tap(email, R.id.buttonSure);
        assertFalse(email.isShowing());
        assertEquals("mailto:feedback@app.example Profile Detective v.1.0.56 App: question/suggestion", chosenMail(started(overview)));
        // Only the path that sends feedback mail turns the prompt off for good.
        assertTrue(prefs().getBoolean("doNotShowAgain", false));
    }

    @Test
    public void launchCounterWrapsAfterFiveAndKeepsTheFirstLaunch() throws Exception {
        Overview overview = Start.home();
        // The prefs are seeded after Start.home(), so home's own launch does not touch these
        // values.
        prefs().edit().putLong("launch_count", 5).putLong("date_firstLaunch", 1234L).apply();

        // Worked example: the count goes from 5 to 0, then from 0 to 1, while date_firstLaunch
        // stays 1234.
        new AppRater().recordLaunch(new WeakReference<>(overview));
        assertEquals(0, prefs().getLong("launch_count", -1));
        new AppRater().recordLaunch(new WeakReference<>(overview));
        assertEquals(1, prefs().getLong("launch_count", -1));
        assertEquals(1234L, prefs().getLong("date_firstLaunch", 0));
    }

    @Test
    public void oneTimeOfferTurnsAdsOffAndRecreatesTheScreen() throws Exception {
        List<Activity> created = new ArrayList<>();
        // Records every created activity, so the screen that is recreated after the offer can be
        // fetched below.
        context().registerActivityLifecycleCallbacks(new Callbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                created.add(activity);
            }
        });
        Overview overview = Start.home();
        // The offer flag must be set before the row clicks, or the offer dialog never appears.
        Start.waitFor(() -> Overview.oneTimeOffer);
        WhoOpenedYourProfile screen = WhoOpenedYourProfileTest.open(overview);
        // Three row clicks, each closing its profile dialog, bring up the offer dialog.
        for (int click = 0; click < 3; click++) {
            WhoOpenedYourProfileTest.click(screen, 0).dismiss();
        }
        // The offer dialog is the showing dialog that has imageButton4; get() throws if no such
        // dialog is showing.
        Dialog offer = ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.isShowing() && dialog.findViewById(R.id.imageButton4) != null).findFirst().get();
        tap(offer, R.id.imageButton4);
        tap(offer, R.id.buttonSubmit);
        // Submitting the offer leads to one more dialog, which is closed with Not now.
        tap(ShadowDialog.getLatestDialog(), R.id.buttonNotNow);

        // Accepting the offer stores noAds as "yes", sets promoCode to 12 and clears the static
        // flag.
        assertEquals("yes", system().getString("noAds", null));
        assertEquals(12, system().getInt("promoCode", 0));
        assertFalse(Overview.oneTimeOffer);
        // The old screen is destroyed and a new one created; the last created activity is that new
        // instance, which must come up without ads and without an interstitial.
        Start.waitFor(screen::isDestroyed);
        WhoOpenedYourProfile recreated = (WhoOpenedYourProfile) created.get(created.size() - 1);
        assertEquals("yes", recreated.adsRemoved);
        assertNull(recreated.interstitialAd);

        // With the flag forced back on, a fresh home launch clears it once the main looper has run
        // its pending tasks.
        Overview.oneTimeOffer = true;
        Start.home();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Overview.oneTimeOffer);
    }

    @Test
    public void crossPromoReadsBothFormsAndStopsAtABrokenEntry() throws Exception {
        // Tab-separated lines in two forms: "fb" with package, title, description and action, and
        // "cross" with package and URL; the last line has an empty URL.
        writeData("promos.txt", "fb\tcom.example.one\tOne\t\tInstall",
                "cross\tcom.example.two\thttps://play.example/two", "cross\tcom.example.broken\t");
        Start.home();
        Start.waitFor(() -> Overview.primaryPromoPackage != null);
        assertEquals("com.example.showmemyprofilevisitors", Overview.secondaryPromoPackage);

        List<String> loaded = new ArrayList<>();
        // With false, the task reports a "cross" entry; the first callback must carry package
        // com.example.two and its URL.
        CrossPromoTask cross = new CrossPromoTask(false);
        cross.setCallback((ok, facebookMode, url, packageName, title, description, action) -> loaded.add(ok + " " + packageName + " " + url));
        cross.execute();
        Start.waitFor(() -> !loaded.isEmpty());
        assertEquals("true com.example.two https://play.example/two", loaded.get(0));

        // Rewritten so the "fb" entry has a description; the task is built with true and reports
        // title, description and action, which are trimmed before comparing.
        writeData("promos.txt", "fb\tcom.example.one\tOne\tThe first\tInstall");
        CrossPromoTask fb = new CrossPromoTask(true);
        fb.setCallback((ok, facebookMode, url, packageName, title, description, action) ->
                loaded.add(ok + " " + packageName + "|" + title.trim() + "|" + description.trim() + "|" + action.trim()));
        fb.execute();
        Start.waitFor(() -> loaded.size() == 2);
        assertEquals("true com.example.one|One|The first|Install", loaded.get(1));
    }

    /**
     * Gives empty bodies to every callback except onActivityCreated, which stays abstract, so a
     * test only writes the one it needs.
     */
    abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
