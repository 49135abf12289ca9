/*
 * Reads back the extras that Controller.scheduleRepeating put on the alarm intent and posts them
 * at once with delay 0. A missing int extra falls back to 0, which turns sound, vibrate or lights
 * off.
 */
package com.norreren.profiledetective.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by a repeating alarm that Controller scheduled: posts the notification it carries.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new Controller(context).showNotification(intent.getIntExtra("id", 0), 0L,
                intent.getStringExtra("title"), intent.getStringExtra("text"), intent.getStringExtra("ticker"),
                intent.getIntExtra("sound", 0), intent.getIntExtra("vibrate", 0), intent.getIntExtra("lights", 0),
                intent.getIntExtra("smallIcon", 0), intent.getIntExtra("largeIcon", 0), intent.getIntExtra("color", 0),
                intent.getStringExtra("url"));
    }
}
