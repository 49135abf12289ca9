/*
 * Exercises the ranked visitor list. It first fetches friends and shows them in a ranked list. If
 * the fetch fails, it falls back to a WebView page whose HTML reaches a JavaScript bridge.
 * Clicking a row fills a shared loading dialog with rank, name, picture and an up/down/no-change
 * arrow against the previous ranking. The hour and day stored in prefs() decide whether the stored
 * list is reused or a new fetch runs, and the ad state decides whether pictures and interstitials
 * appear. FriendSampler is also tested on its own against three forms of body text.
 */
package com.norreren.profiledetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import replacement.ReplacementServer;

public class WhoOpenedYourProfileTest extends AppTest {

    /**
     * The fallback page the screen's WebView loads when the direct fetch fails.
     */
    static final String FIND_FRIENDS = "https://www.facebook.com/find-friends/browser/";

    /**
     * Returns once either the list adapter exists or the fallback page was loaded, so callers must
     * check which of the two happened.
     */
    static WhoOpenedYourProfile open(Overview overview) {
        overview.whoOpenedButton.performClick();
        WhoOpenedYourProfile screen = Start.next(overview, WhoOpenedYourProfile.class);
        Start.waitFor(() -> screen.followerAdapter != null
                || FIND_FRIENDS.equals(shadowOf(screen.webView).getLastLoadedUrl()));
        return screen;
    }

    /**
     * The adapter's order is the ranking, so index 0 is the top-ranked id.
     */
    static List<String> shown(WhoOpenedYourProfile screen) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < screen.followerListView.getAdapter().getCount(); i++) {
            ids.add((String) screen.followerListView.getAdapter().getItem(i));
        }
        return ids;
    }

    /** Clicks a row and waits for its profile dialog to fill in. */
    static Dialog click(WhoOpenedYourProfile screen, int position) {
        // No row view is passed; the position also serves as the item id.
        screen.followerListView.performItemClick(null, position, position);
        // The screen reuses one loading dialog for profile details, so it is read here and waited
        // on until its close button is visible.
        Dialog dialog = screen.loadingDialog;
        Start.waitFor(() -> dialog.findViewById(R.id.buttonCloseDialog).getVisibility() == View.VISIBLE);
        return dialog;
    }

    /**
     * The resource id the arrow drawable was created from, which identifies up, down or no change.
     */
    static int arrow(Dialog dialog) {
        return shadowOf(((ImageView) dialog.findViewById(R.id.imageViewChange)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ranksFriendsWithPicturesAndOpensTheirProfiles() throws Exception {
        Overview overview = Start.home();
        WhoOpenedYourProfile screen = open(overview);

        List<String> ids = shown(screen);
        // The set comparison ignores order, and the size check catches duplicates, which a set
        // would hide.
        assertEquals(Set.of("100001", "100002", "carla.dias", "100006", "hana.ito", "100008"), new HashSet<>(ids));
        assertEquals(6, ids.size());
        View row = screen.followerAdapter.getView(0, null, screen.followerListView);
        // Rows are labelled by rank, not by name.
        assertEquals("Profile visitor #1", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        assertFalse(screen.loadingDialog.isShowing());

        Dialog dialog = click(screen, 1);
        assertEquals(R.drawable.ic_up_arrow, arrow(dialog));
        assertEquals("Follower 2", ((TextView) dialog.findViewById(R.id.textViewPosition)).getText().toString());
        String name = ((TextView) dialog.findViewById(R.id.textViewName)).getText().toString();
        // The dialog's name must match the id's line in friends.txt in the form id, name,
        // "active", "picture", separated by tabs.
        assertTrue(Files.readAllLines(data.resolve("friends.txt")).contains(ids.get(1) + "\t" + name + "\tactive\tpicture"));
        ImageView picture = dialog.findViewById(R.id.imageViewProfilePic);
        Start.waitFor(() -> picture.getDrawable() != null);
        dialog.findViewById(R.id.buttonOpenProfileInBrowser).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.facebook.com/" + ids.get(1), browser.getDataString());
        dialog.findViewById(R.id.buttonCloseDialog).performClick();
        assertFalse(dialog.isShowing());

        // With the mobile profile host down, the dialog still opens but its name stays empty.
        System.setProperty("replacement.down", "mbasic.facebook.com");
        Dialog unnamed = click(screen, 2);
        assertEquals("", ((TextView) unnamed.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void sameHourShowsTheStoredListAndANewHourFetchesAndComparesRanks() throws Exception {
        Overview overview = Start.home();
        List<String> first = shown(open(overview));
        // friends.txt is changed and the stored hour and day are set to now, so reopening in the
        // same hour must show the earlier list rather than the new file.
        writeData("friends.txt", "100001\tAnna Berg\tactive\tpicture", "100099\tZoe Young\tactive\tpicture");
        Calendar now = Calendar.getInstance();
        prefs().edit().putInt("lastTimeHourOfDay", now.get(Calendar.HOUR_OF_DAY))
                .putInt("lastTimeDayOfYear", now.get(Calendar.DAY_OF_YEAR)).apply();

        assertEquals(first, shown(open(overview)));

        // Moving the stored hour forward (23 wraps to 0) forces a new fetch on the next open.
        prefs().edit().putInt("lastTimeHourOfDay", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24).apply();
        WhoOpenedYourProfile screen = open(overview);
        List<String> second = shown(screen);
        assertEquals(Set.of("100001", "100099"), new HashSet<>(second));
        for (int position = 0; position < second.size(); position++) {
            // before is the 1-based previous rank, or 0 for an id that was not there; e.g. an id
            // that was 3rd and is now 1st expects the up arrow, and one that was 1st and is now
            // 2nd expects the down arrow.
            int before = first.indexOf(second.get(position)) + 1;
            int expected = before == position + 1 ? R.drawable.ic_no_change
                    : before == 0 || before > position + 1 ? R.drawable.ic_up_arrow : R.drawable.ic_down_arrow;
            Dialog dialog = click(screen, position);
            assertEquals(expected, arrow(dialog));
            dialog.findViewById(R.id.buttonCloseDialog).performClick();
        }
    }

    @Test
    public void clicksBringTheInterstitialAndTheOneTimeOffer() throws Exception {
        Overview overview = Start.home();
        Start.waitFor(() -> Overview.oneTimeOffer);
        WhoOpenedYourProfile screen = open(overview);

        // The first profile click shows an interstitial; by the third click a dialog with
        // imageButton5 has been shown and oneTimeOfferShown is saved; after six clicks two
        // interstitials have been logged.
        click(screen, 0);
        assertEquals(1, interstitialsShown());
        click(screen, 0);
        click(screen, 0);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown.findViewById(R.id.imageButton5) != null));
        assertTrue(prefs().getBoolean("oneTimeOfferShown", false));
        click(screen, 0);
        click(screen, 0);
        click(screen, 0);
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void picturesShowOnlyWithoutAds() throws Exception {
        Overview overview = Start.home();
        WhoOpenedYourProfile withAds = open(overview);
        ImageView image = withAds.followerAdapter.getView(0, null, withAds.followerListView).findViewById(R.id.profileImage);
        // With ads on, the row's picture is not loaded.
        assertNull(image.getDrawable());

        // With noAds set to "yes", the next open loads row pictures and shows no interstitial.
        system().edit().putString("noAds", "yes").apply();
        WhoOpenedYourProfile adFree = open(overview);
        ImageView picture = adFree.followerAdapter.getView(0, null, adFree.followerListView).findViewById(R.id.profileImage);
        Start.waitFor(() -> picture.getDrawable() != null);
        assertEquals(0, interstitialsShown());
    }

    @Test
    public void failedFetchFallsBackToTheWebViewAndItsBridge() throws Exception {
        Overview overview = Start.home();
        // The host is down only while the screen opens, so the fetch fails and the WebView
        // fallback loads; clearing it lets page() fetch the real HTML.
        System.setProperty("replacement.down", "www.facebook.com");
        WhoOpenedYourProfile screen = open(overview);
        System.clearProperty("replacement.down");

        showHtml(screen, page(FIND_FRIENDS));
        Start.waitFor(() -> screen.followerAdapter != null);
        assertEquals(6, shown(screen).size());

        // -1 never matches a real hour, so the next open fetches again instead of reusing the
        // list.
        prefs().edit().putInt("lastTimeHourOfDay", -1).apply();
        System.setProperty("replacement.down", "www.facebook.com");
        WhoOpenedYourProfile empty = open(overview);
        // A page with no friend list closes the loading dialog and leaves the adapter null.
        showHtml(empty, "<html><body>Nothing here</body></html>");
        Start.waitFor(() -> !empty.loadingDialog.isShowing());
        assertNull(empty.followerAdapter);
    }

    @Test
    public void samplerReadsEachListFormAndDropsIdsWithoutPicture() throws Exception {
        ReplacementServer.start();
        // Three body forms: a buddies array with statuses, a list of id-suffix strings, and the
        // same list after a leading array; duplicates collapse, and ids such as 100004 and 999 do
        // not appear in the results.
        assertEquals(Set.of("100001", "100002"), sample(
                "buddies:[{buddy_id:\"100001\",status:1},{buddy_id:\"100004\",status:0},"
                        + "{buddy_id:\"100002\",status:1},{buddy_id:\"100001\",status:1}],profiles:[{}]"));
        assertEquals(Set.of("100001", "carla.dias"), sample(
                "{groups:[],list:[\"100001-2\",\"999-2\",\"carla.dias-2\",\"100001-0\",\"999-0\"],shortProfiles:{}}"));
        assertEquals(Set.of("hana.ito", "100008"), sample("[\"setSubscriptions\",[],[100008,false]],"
                + "{groups:[],list:[\"hana.ito-2\",\"100004-2\",\"hana.ito-0\",\"100004-0\"],pageListModule:{}}"));
    }

    /**
     * Runs FriendSampler on the body, waits for its listener, checks that the progress bar moved
     * past 200, and returns the first id list as a set; the listener's error argument is ignored.
     */
    static Set<String> sample(String body) {
        List<ArrayList<String>> result = new ArrayList<>();
        ProgressBar progress = new ProgressBar(context(), null, android.R.attr.progressBarStyleHorizontal);
        FriendSampler sampler = new FriendSampler(new WeakReference<>(progress), body);
        sampler.setListener((ids, e) -> result.add(ids));
        sampler.execute();
        Start.waitFor(() -> !result.isEmpty());
        assertTrue(progress.getProgress() > 200);
        return new HashSet<>(result.get(0));
    }

    static int interstitialsShown() {
        // Counts log lines tagged "Ads" that start with "interstitial shown", so the count covers
        // the whole test so far.
        return (int) ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("interstitial shown")).count();
    }

    /** The WebView's part: the page loads, and its HTML reaches the bridge the screen added. */
    static void showHtml(WhoOpenedYourProfile screen, String html) {
        // Confirms the fallback URL was loaded before sending the page events.
        assertEquals(FIND_FRIENDS, shadowOf(screen.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        // Robolectric's WebView loads nothing by itself, so the page start and finish callbacks
        // are called by hand in that order before the HTML is handed to the bridge registered as
        // "HtmlViewer".
        client.onPageStarted(screen.webView, FIND_FRIENDS, null);
        client.onPageFinished(screen.webView, FIND_FRIENDS);
        ((WhoOpenedYourProfile.JsBridge) shadowOf(screen.webView).getJavascriptInterface("HtmlViewer")).showHTML(html);
    }

    /**
     * Fetches the page with the CookieManager's cookies for that URL in the Cookie header, so the
     * response matches what a signed-in WebView would get.
     */
    static String page(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
