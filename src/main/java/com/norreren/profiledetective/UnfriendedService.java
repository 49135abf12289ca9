/*
 * A started service that runs FriendsFetchTask when the "notifications" preference is "1". At most
 * once per clock hour, it also sets an alarm to start itself again at five minutes past the next
 * hour. It returns START_NOT_STICKY, so it is not restarted after being killed; the alarm is what
 * repeats it.
 */
package com.norreren.profiledetective;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UnfriendedService extends Service {
    String todayDate;
    SimpleDateFormat dateFormat;
    SharedPreferences prefs;

    public UnfriendedService() {
        // Locale.US keeps the formatted digits fixed whatever the device language.
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("baba", "onCreate: ");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("baba", "onDestroy: ");

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        todayDate = dateFormat.format(new Date());
        // The default "1" means work runs unless the preference holds another value, and matches
        // needs the whole string to equal "1".
        if (prefs.getString("notifications", "1").matches("1")) {
            new FriendsFetchTask(this, "service").execute();
            // "restart" holds the two-digit hour of the last scheduling. Example: at 14:20 with
            // "13" stored, an alarm is set and "14" is saved, so a start at 14:50 sets nothing.
            // The same hour on a later day also matches.
            if (!prefs.getString("restart", "").matches(new SimpleDateFormat("HH", Locale.US).format(new Date()))) {
                scheduleRestartAlarm();
                prefs.edit().putString("restart", new SimpleDateFormat("HH", Locale.US).format(new Date())).apply();
            }
        }
        return START_NOT_STICKY;
    }

    private void scheduleRestartAlarm() {
        // Example: at 14:20 adding one hour gives 15:20, then minute 5 and second 1 give 15:05:01.
        // At 23:40 the add rolls to 00:05:01 the next day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 5);
        calendar.set(Calendar.SECOND, 1);


        Intent intent = new Intent(this, UnfriendedService.class);


        // The same intent and request code 0 give the same PendingIntent each time, so a new alarm
        // replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
