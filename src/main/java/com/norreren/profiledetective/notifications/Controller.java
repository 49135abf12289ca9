/*
 * Posts notifications through NotificationManager and schedules repeating ones as AlarmManager
 * broadcasts to NotificationReceiver, with every argument carried as an extra. scheduleRepeating
 * adds each id to a string set in the "notifications" preferences. cancelAll rebuilds a matching
 * PendingIntent from each stored id, cancels it and then drops the set. The id serves as both the
 * PendingIntent request code and the notification id, so reusing an id replaces the earlier alarm
 * or shown notification.
 */
package com.norreren.profiledetective.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts the app's notifications, at once or from a repeating alarm (NotificationReceiver posts
 * those when due). The ids of scheduled alarms are kept so cancelAll can find them again.
 * sound, vibrate and lights switch the matching defaults on when not 0; a notification opens url,
 * or the app when url is empty.
 */
public class Controller {

    /**
     * Used both to create the channel and to build each notification, so the two must agree.
     */
    static final String CHANNEL_ID = "updates";
    private static final String PREFS = "notifications";
    private static final String SCHEDULED_IDS = "scheduledIds";

    private final Context context;

    public Controller(Context context) {
        this.context = context;
    }

    public void scheduleRepeating(int id, long firstDelay, long interval, String title, String text, String ticker,
                                  int sound, int vibrate, int lights, int smallIcon, int largeIcon, int color, String url) {
        Intent intent = new Intent(context, NotificationReceiver.class)
                .putExtra("id", id).putExtra("title", title).putExtra("text", text).putExtra("ticker", ticker)
                .putExtra("sound", sound).putExtra("vibrate", vibrate).putExtra("lights", lights)
                .putExtra("smallIcon", smallIcon).putExtra("largeIcon", largeIcon).putExtra("color", color)
                .putExtra("url", url);
        // With FLAG_UPDATE_CURRENT and the id as request code, scheduling an id again reuses its
        // PendingIntent with the new extras, and setRepeating replaces the old alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager, nothing is scheduled and the id is not recorded.
        if (alarmManager != null) {
            // A wall-clock alarm that wakes the device. For example, firstDelay 3600000 fires an
            // hour from now and then every interval ms.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstDelay, interval, pendingIntent);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Copied because the set returned by getStringSet must not be changed in place.
            Set<String> ids = new HashSet<>(prefs.getStringSet(SCHEDULED_IDS, new HashSet<String>()));
            ids.add(String.valueOf(id));
            prefs.edit().putStringSet(SCHEDULED_IDS, ids).apply();
        }
    }

    /** Cancels every repeating notification scheduled before. */
    public void cancelAll() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An Intent with no extras still matches the scheduled one, because PendingIntent matching
        // ignores extras. The ids parse back, since they were written by String.valueOf(int).
        for (String id : prefs.getStringSet(SCHEDULED_IDS, new HashSet<String>())) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id),
                    new Intent(context, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            pendingIntent.cancel();
        }
        // The set is dropped even when AlarmManager was missing and no alarm was cancelled.
        prefs.edit().remove(SCHEDULED_IDS).apply();
    }

    /** Posts now; its time shows as delay ms from now. */
    public void showNotification(int id, long delay, String title, String text, String ticker,
                                 int sound, int vibrate, int lights, int smallIcon, int largeIcon, int color, String url) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // On Android O and later, notifications need their channel; creating an existing channel
        // again does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Friends list updates",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // url must not be null. getLaunchIntentForPackage may return null, in which case the
        // notification gets no tap action.
        Intent open = url.isEmpty() ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // For example, sound 1, vibrate 0 and lights 2 give DEFAULT_SOUND | DEFAULT_LIGHTS.
        int defaults = (sound != 0 ? Notification.DEFAULT_SOUND : 0) | (vibrate != 0 ? Notification.DEFAULT_VIBRATE : 0)
                | (lights != 0 ? Notification.DEFAULT_LIGHTS : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(ticker)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setColor(color)
                .setDefaults(defaults)
                .setWhen(System.currentTimeMillis() + delay)
                .setAutoCancel(true);
        if (open != null) {
            // The request code is the id, so notifications with different ids keep separate tap
            // targets.
            builder.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(id, builder.build());
    }
}
