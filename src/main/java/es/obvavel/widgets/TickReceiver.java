/*
 * Forwards every alarm broadcast to Scheduler.onAlarm, which checks the deadline.
 */
package es.obvavel.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Scheduler.onAlarm(context);
    }
}
