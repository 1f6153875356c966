/*
 * Keeps one wake-up alarm and a one-shot refresh job alive only while at least one of six widget
 * providers has instances. configure cancels the alarm, then either re-arms it or clears the
 * stored deadline and cancels the job. arm writes an elapsedRealtime deadline to the "settings"
 * preferences before setting the alarm, and onAlarm acts only once that deadline has passed,
 * re-arming and then requesting a refresh. configure and onAlarm synchronize on the class, so
 * arming and clearing the deadline never interleave.
 */
package es.obvavel.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/** Configura el refresco periódico del widget. */
public final class Scheduler {
    /**
     * Job id shared by refresh's pending check, its schedule call and configure's cancel.
     */
    private static final int REFRESH_JOB = 991;
    /**
     * Preference key for the deadline in elapsedRealtime milliseconds; absent or 0 means no alarm
     * is armed.
     */
    private static final String NEXT = "next_update_elapsed";

    /**
     * configure runs first so the alarm matches the current widget set before a refresh is
     * requested.
     */
    static void schedule(Context context) {
        configure(context);
        refresh(context);
    }

    static boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName[] providers = {
                new ComponentName(context, WeatherWidget.class),
                new ComponentName(context, MediumWidget.class),
                new ComponentName(context, LargeWidget.class),
                new ComponentName(context, ForecastSmallWidget.class),
                new ComponentName(context, ForecastMediumWidget.class),
                new ComponentName(context, ForecastLargeWidget.class)
        };
        for (ComponentName provider : providers) {
            if (manager.getAppWidgetIds(provider).length > 0) return true;
        }
        return false;
    }

    static synchronized void configure(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Cancelling first means the no-widget branch leaves no alarm behind, while arm sets a
        // fresh one otherwise.
        alarms.cancel(tick(context));
        if (hasWidgets(context)) arm(context, alarms);
        else {
            // With the key removed, onAlarm reads 0 and returns, so a late alarm does nothing.
            settings(context).edit().remove(NEXT).apply();
            context.getSystemService(JobScheduler.class).cancel(REFRESH_JOB);
        }
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static void arm(Context context, AlarmManager alarms) {
        int minutes = settings(context).getInt("minutes", 15);
        // Only 5, 10, 15, 30 or 60 minutes are accepted; a stored 20 becomes 15.
        if (minutes != 5 && minutes != 10 && minutes != 15 && minutes != 30 && minutes != 60) minutes = 15;
        // Example: with 10 minutes the deadline is now plus 600000 ms.
        long deadline = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(minutes);
        settings(context).edit().putLong(NEXT, deadline).apply();
        // The alarm fires once, so onAlarm must call arm again to keep the cycle going.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, tick(context));
    }

    static synchronized void onAlarm(Context context) {
        if (!hasWidgets(context)) return;
        long deadline = settings(context).getLong(NEXT, 0);
        // An alarm that arrives before the deadline, or after it was cleared, returns without
        // re-arming.
        if (deadline == 0 || SystemClock.elapsedRealtime() < deadline) return;
        arm(context, context.getSystemService(AlarmManager.class));
        refresh(context);
    }

    /**
     * Fixed request code and target give a matching PendingIntent on each call, so cancel finds
     * the one arm set.
     */
    private static PendingIntent tick(Context context) {
        return PendingIntent.getBroadcast(context, 990, new Intent(context, TickReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void refresh(Context context) {
        if (!hasWidgets(context)) return;
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // A refresh that is already queued is not queued again.
        if (jobs.getPendingJob(REFRESH_JOB) != null) return;
        // Any network is required, but the 5000 ms override deadline lets the job run even if that
        // constraint is not met.
        jobs.schedule(new JobInfo.Builder(REFRESH_JOB, new ComponentName(context, WeatherUpdateService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(5000)
                .build());
    }
}
