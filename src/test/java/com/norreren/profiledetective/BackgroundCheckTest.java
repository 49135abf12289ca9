/*
 * Tests the background work end to end under Robolectric: the periodic job, the service with its
 * restart alarm, and the boot receiver rescheduling the job and the daily notification. Each test
 * first calls WhoUnfriendedYouTest.firstVisit to reach the state where that work is scheduled. It
 * then drives a component directly and reads the outcome from the shadow job scheduler, alarm and
 * notification managers.
 */
package com.norreren.profiledetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.norreren.profiledetective.notifications.NotificationReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

public class BackgroundCheckTest extends AppTest {

    static JobScheduler jobs() {
        return (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Collects the EXTRA_TITLE of every posted notification.
     */
    static List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    /** The alarms whose firing starts the given component. */
    static List<ScheduledAlarm> alarmsFor(Class<?> component) {
        List<ScheduledAlarm> alarms = new ArrayList<>();
        AlarmManager manager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // Matched by the class name in the PendingIntent's saved intent, so alarms aimed at
            // other components are skipped.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(component.getName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    @Test
    public void periodicJobFetchesNotifiesOfChangesAndFinishes() throws Exception {
        WhoUnfriendedYouTest.firstVisit();
        List<JobInfo> pending = jobs().getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(UnfriendedJobScheduler.class.getName(), pending.get(0).getService().getClassName());
        assertTrue(pending.get(0).isPeriodic());

        // Changed friends data makes the next fetch see a difference and post the notification.
        writeData("friends.txt", WhoUnfriendedYouTest.CHANGED);
        UnfriendedJobScheduler job = Robolectric.buildService(UnfriendedJobScheduler.class).create().get();
        // True means the job keeps running in the background; the wait then idles the looper until
        // jobFinished has been called.
        assertTrue(job.onStartJob(null));
        Start.waitFor(() -> shadowOf(job).getIsJobFinished());

        assertEquals(List.of("Your friends list changed"), notificationTitles());
    }

    @Test
    public void serviceFetchesSetsItsRestartAlarmAndStops() throws Exception {
        WhoUnfriendedYouTest.firstVisit();

        Robolectric.buildService(UnfriendedService.class).create().startCommand(0, 1);
        // Waits until the service stops itself after its fetch.
        Start.waitFor(() -> shadowOf(context()).getNextStoppedService() != null);

        assertEquals(1, alarmsFor(UnfriendedService.class).size());
        // No notification here, because the friends data was left unchanged.
        assertTrue(notificationTitles().isEmpty());
    }

    @Test
    public void bootRestartsTheCheckAndTheDailyNotificationThatPostsWhenDue() throws Exception {
        WhoUnfriendedYouTest.firstVisit();
        // With the job cancelled, the boot receiver has to schedule it again; the notification
        // alarm is unaffected, since it lives in AlarmManager.
        jobs().cancelAll();
        assertEquals(1, alarmsFor(NotificationReceiver.class).size());

        new BootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, jobs().getAllPendingJobs().size());
        List<ScheduledAlarm> daily = alarmsFor(NotificationReceiver.class);
        assertEquals(1, daily.size());
        // 86400000 ms is 24 hours: one daily repeat.
        assertEquals(86400000L, daily.get(0).interval);
        // Firing the PendingIntent delivers the broadcast to NotificationReceiver just as the
        // alarm would.
        daily.get(0).operation.send();
        Start.waitFor(() -> !notificationTitles().isEmpty());
        assertEquals(List.of("Followers statistics updated"), notificationTitles());
        // Shows that posting created the "updates" channel, which is Controller.CHANNEL_ID.
        assertNotNull(((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("updates"));
    }
}
