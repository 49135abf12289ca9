/*
 * Reacts to every broadcast it receives. A boot-completed action also starts the unfriend-check
 * alarm through UnfriendedAlarmStarter. Every broadcast, whatever its action, then clears the
 * Controller schedule and sets one repeating reminder notification.
 */
package com.norreren.profiledetective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.norreren.profiledetective.notifications.Controller;

import java.util.Random;

public class BootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {
        // getAction can be null, so it is checked before equals. The notification rescheduling
        // below runs whatever the action is.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                Log.d("baba", "boot_received: ");
                new UnfriendedAlarmStarter(context);
            }
        }
        scheduleNotification(context);


    }

    /**
     * nextInt(50000) yields 0..49999, so the id falls in 20000..69999.
     */
    private void scheduleNotification(Context context) {
        /* random number between 20000 and 70000 */
        int notificationId = new Random().nextInt(50000) + 20000;

        Controller controller = new Controller(context);
        // cancelAll runs before scheduleRepeating, so the new random id is scheduled after
        // whatever cancelAll clears.
        controller.cancelAll();
        // 3600000L is one hour and 86400000L is 24 hours, both in milliseconds.
        controller.scheduleRepeating(notificationId, 3600000L, 86400000L, "Followers statistics updated",
                "Check who opened your profile recently", "Ticker", 0, 0, 0,
                R.drawable.icon, R.mipmap.ic_launcher, Color.WHITE, "");
    }
}
