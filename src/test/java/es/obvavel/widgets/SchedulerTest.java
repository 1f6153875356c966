/*
 * Exercises the one alarm that paces refreshes. Placing a widget arms an idle-allowed
 * ELAPSED_REALTIME_WAKEUP alarm at now plus the saved interval. Firing it before that deadline
 * queues nothing. Firing it when due queues a job and re-arms. Removing the last widget clears the
 * alarm, the stored deadline and the job.
 */
package es.obvavel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 7: the one-shot alarm that drives the periodic refresh. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    /**
     * Robolectric gives each test a fresh application, so preferences and alarms start empty in
     * both tests.
     */
    private final SharedPreferences settings = Home.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
    private final JobScheduler jobs = Home.app().getSystemService(JobScheduler.class);
    private final ShadowAlarmManager alarms = shadowOf(Home.app().getSystemService(AlarmManager.class));

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getScheduledAlarms().get(0);
    }

    @Test
    public void tickRearmsOnlyWhenDueAndLastWidgetDropsAll() throws PendingIntent.CanceledException {
        settings.edit().putInt("minutes", 30).commit();
        int id = Home.place(WeatherWidget.class);
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        long deadline = SystemClock.elapsedRealtime() + Duration.ofMinutes(30).toMillis();
        assertEquals(deadline, alarm.getTriggerAtMs());

        jobs.cancelAll();
        // Sending the PendingIntent by hand fires the alarm without moving the clock, so it
        // arrives before its deadline.
        alarm.operation.send();
        Home.idle();
        assertNull(Home.pendingJob());
        assertEquals(deadline, settings.getLong("next_update_elapsed", 0));

        // Idling the looper for 30 minutes also advances SystemClock, so the deadline is now due
        // and the new alarm lands 30 minutes after the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        alarm.operation.send();
        Home.idle();
        assertNotNull(Home.pendingJob());
        assertEquals(SystemClock.elapsedRealtime() + Duration.ofMinutes(30).toMillis(), onlyAlarm().getTriggerAtMs());

        Home.remove(WeatherWidget.class, id);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(settings.contains("next_update_elapsed"));
        assertNull(Home.pendingJob());
    }

    @Test
    public void unknownIntervalFallsBackToFifteenMinutes() {
        // 7 is not an accepted interval, so the alarm is set 15 minutes ahead.
        settings.edit().putInt("minutes", 7).commit();
        Home.place(ForecastSmallWidget.class);
        assertEquals(SystemClock.elapsedRealtime() + Duration.ofMinutes(15).toMillis(), onlyAlarm().getTriggerAtMs());
    }
}
