/*
 * Opens WidgetSettingsActivity as a widget's settings button does and drives its interval dialog.
 * Choosing a different interval saves it and re-arms the alarm from the current time. Choosing the
 * current one or cancelling saves nothing. The activity finishes in every case.
 */
package es.obvavel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: the interval dialog a widget's settings button opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SharedPreferences settings = Home.app().getSharedPreferences("settings", Context.MODE_PRIVATE);

    private static WidgetSettingsActivity openFromWidget() {
        int id = Home.place(MediumWidget.class);
        Home.view(id).findViewById(R.id.settings).performClick();
        Intent started = shadowOf(Home.app()).getNextStartedActivity();
        assertEquals(WidgetSettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WidgetSettingsActivity.class, started).setup().get();
    }

    @Test
    public void anotherIntervalIsSavedAndRearms() {
        WidgetSettingsActivity activity = openFromWidget();
        long now = SystemClock.elapsedRealtime();
        // Item 3 must map to 30 minutes; the alarm is checked against the time read just before
        // the click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(30, settings.getInt("minutes", 0));
        AlarmManager alarms = Home.app().getSystemService(AlarmManager.class);
        assertEquals(now + Duration.ofMinutes(30).toMillis(),
                shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameIntervalOrCancelSavesNothing() {
        WidgetSettingsActivity activity = openFromWidget();
        // With nothing saved yet, item 2 must be the interval already in effect, so picking it
        // just finishes, and no minutes key is written, as checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(activity.isFinishing());

        // Built without the widget's intent; cancelling from here must also finish without saving.
        activity = Robolectric.buildActivity(WidgetSettingsActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Home.idle();
        assertTrue(activity.isFinishing());
        assertFalse(settings.contains("minutes"));
    }
}
