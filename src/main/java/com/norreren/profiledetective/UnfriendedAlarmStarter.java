/*
 * When constructed, schedules the next run of the unfriend check, but only once the "NotFirstUse3"
 * preference key exists; its value is ignored. Before Android O it sets a one-shot RTC_WAKEUP
 * alarm that starts UnfriendedService, and from O on it passes the work to UnfriendedJobScheduler.
 */
package com.norreren.profiledetective;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class UnfriendedAlarmStarter {
    public UnfriendedAlarmStarter(Context context) {
        Log.d("baba", "ServiceStarter: ");
        scheduleUnfriendedService(context);
    }
    private void scheduleUnfriendedService(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean notFirstUse = sharedPreferences.contains("NotFirstUse3");
        if (notFirstUse) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.d("baba", "callStartService: ");
                // Fires at minute 5, second 1 of the next hour. Both 14:03 and 14:40 give
                // 15:05:01, and milliseconds are kept from the current time.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 5);
                calendar.set(Calendar.SECOND, 1);
                Intent intent = new Intent(context, UnfriendedService.class);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeat
                // call replaces the earlier alarm.
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarm != null)
                    alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            } else {
                Log.d("baba", "call jobscheduler: ");
                UnfriendedJobScheduler jobScheduler = new UnfriendedJobScheduler();
                jobScheduler.scheduleJob(context);
            }
        }
    }
}
