/*
 * Checks WhoUnfriendedYou. The first visit stores a baseline of friends and shows its counts. A
 * refresh compares a new friends file with that baseline and records new, lost, deactivated and
 * reactivated entries, which the changes and deactivated lists then show. Failed refreshes,
 * whether the host is down, the list is empty or the cookies are missing, must leave the stored
 * counts, date and change history untouched. FriendsFetchTask and FriendsDatabaseHelper are also
 * driven directly.
 */
package com.norreren.profiledetective;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhoUnfriendedYouTest extends AppTest {

    /**
     * Against the baseline: id 100009 is new, one baseline id is missing, 100006 is now
     * deactivated and 100005 is active again, so one change of each kind is expected.
     */
    static final String[] CHANGED = {
            "100001\tAnna Berg\tactive\tpicture",
            "carla.dias\tCarla Dias\tactive\tpicture",
            "100004\tDmitri Egorov\tactive\tnopicture",
            "100005\tEva Fischer\tactive\tpicture",
            "100006\tFarid Ghani\tdeactivated\tnopicture",
            "hana.ito\tHana Ito\tactive\tpicture",
            "100008\tIgor Jansen\tactive\tpicture",
            "100009\tJonas Klein\tactive\tpicture"};

    /** From the app's start: the first visit saves the baseline and shows its stats. */
    static WhoUnfriendedYou firstVisit() throws Exception {
        Overview overview = Start.home();
        overview.whoUnfriendedButton.performClick();
        WhoUnfriendedYou screen = Start.next(overview, WhoUnfriendedYou.class);
        // The fetch runs behind the screen's dialog; stats are filled once it closes.
        Start.waitFor(() -> !screen.dialog.isShowing());
        return screen;
    }

    /**
     * Starts a refresh and waits for its dialog to close; on failure, a different dialog may then
     * be showing.
     */
    static void refresh(WhoUnfriendedYou screen) {
        screen.refreshButton.performClick();
        Start.waitFor(() -> !screen.dialog.isShowing());
    }

    @Test
    public void refreshRecordsEachChangeAndListsThem() throws Exception {
        WhoUnfriendedYou screen = firstVisit();
        // The baseline holds 8 friends, 1 of them inactive, and nothing lost; the date shown is
        // the one saved in prefs.
        assertEquals("8", screen.numberOfFriendsView.getText().toString());
        assertEquals("1", screen.inactiveFriendsView.getText().toString());
        assertEquals(prefs().getString("lastDate", ""), screen.dateView.getText().toString());
        assertEquals("0", screen.lostFriendsView.getText().toString());
        screen.changesButton.performClick();
        assertEquals(context().getString(R.string.nochanges),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewHistory)).getText().toString());

        writeData("friends.txt", CHANGED);
        refresh(screen);

        assertEquals("1", screen.newFriendsView.getText().toString());
        assertEquals("1", screen.lostFriendsView.getText().toString());
        assertEquals("1", screen.newDeactivatedView.getText().toString());
        assertEquals("1", screen.newReactivatedView.getText().toString());
        screen.changesButton.performClick();
        Map<String, String> changes = new HashMap<>();
        for (int i = 0; i < screen.changesAdapter.getCount(); i++) {
            View row = screen.changesAdapter.getView(i, null, screen.listView);
            changes.put(((TextView) row.findViewById(R.id.textViewName)).getText().toString(),
                    ((TextView) row.findViewById(R.id.textViewChange)).getText().toString());
        }
        assertEquals(Map.of("Jonas Klein", "New friend", "Bruno Costa", "Lost friend",
                "Farid Ghani", "Deactivated Profile", "Eva Fischer", "Reactivated Profile"), changes);
        // The deactivated list holds only the newly deactivated entry.
        screen.deactivatedButton.performClick();
        assertEquals(1, screen.deactivatedAdapter.getCount());
        assertEquals("Farid Ghani", screen.deactivatedAdapter.getItem(0));
    }

    @Test
    public void failedRefreshesKeepTheStoredStats() throws Exception {
        WhoUnfriendedYou screen = firstVisit();
        String date = screen.dateView.getText().toString();

        // With the host down, the refresh ends in a dialog with an OK button rather than new
        // stats.
        System.setProperty("replacement.down", "facebook.com");
        screen.refreshButton.performClick();
        Start.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk) != null);
        System.clearProperty("replacement.down");

        // A file with no friends must not replace the stored count of 8.
        writeData("friends.txt", "# nobody");
        refresh(screen);
        assertEquals("8", screen.numberOfFriendsView.getText().toString());

        // Without cookies, even the changed file is not applied: the count, lastDate and the empty
        // change history all stay as they were.
        CookieManager.getInstance().removeAllCookies(null);
        writeData("friends.txt", CHANGED);
        refresh(screen);
        assertEquals("8", screen.numberOfFriendsView.getText().toString());
        assertEquals(date, prefs().getString("lastDate", ""));
        assertEquals(0, new FriendsDatabaseHelper(context(), null, null, 1).getFriendChanges().getNames().size());
    }

    /** A refresh whose screen, and its progress bar with it, is gone still saves what it read. */
    @Test
    public void fetchOutlivesItsProgressBar() throws Exception {
        Start.home();
        List<Exception> failures = new ArrayList<>();
        // An empty WeakReference stands for a progress bar that is already gone; the listener's
        // first argument is null when the fetch succeeds.
        FriendsFetchTask task = new FriendsFetchTask(new WeakReference<Context>(context()),
                new WeakReference<ProgressBar>(null), "activity");
        task.setListener((e, er) -> failures.add(e));
        task.execute();
        Start.waitFor(() -> !failures.isEmpty());
        assertNull(failures.get(0));
        // The count of 8 is saved to prefs even though there was no progress bar to update.
        assertEquals("8", prefs().getString("numberOfFriends", ""));
    }

    @Test
    public void countsTheChangesOfTheGivenDayByKind() {
        FriendsDatabaseHelper database = new FriendsDatabaseHelper(context(), null, null, 1);
        // Only the day of the fifth argument decides which date a change counts toward; the fourth
        // argument's day is ignored.
        database.addFriendChange("1", "1", "Old", "10:00 on 01/01/2020", "11:00 on 02/01/2020", "1");
        database.addFriendChange("2", "2", "New", "11:00 on 02/01/2020", "12:00 on 03/01/2020", "2");
        database.addFriendChange("3", "3", "Gone", "11:00 on 02/01/2020", "12:00 on 03/01/2020", "3");

        // On 03/01/2020 the two changes dated that day are counted, one in each of two slots
        // chosen by kind; on 02/01/2020 only the first change is counted.
        assertArrayEquals(new String[]{"1", "0", "0", "1"}, database.countChangeTypes("03/01/2020"));
        assertArrayEquals(new String[]{"0", "1", "0", "0"}, database.countChangeTypes("02/01/2020"));
    }
}
