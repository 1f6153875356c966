/*
 * Shows a single-choice dialog for the refresh interval of all widgets, stores the chosen minutes
 * under "minutes" in the "settings" preferences and calls Scheduler.configure when the value
 * changes. The activity finishes on a choice, on the cancel button or when the dialog is
 * cancelled.
 */
package es.obvavel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class WidgetSettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        final int[] values = {5, 10, 15, 30, 60};
        String[] labels = {"5 minutos (aproximado)", "10 minutos (aproximado)",
                "15 minutos (recomendado)", "30 minutos", "60 minutos"};
        int current = getSharedPreferences("settings", MODE_PRIVATE)
                .getInt("minutes", 15);

        // Preselects 15 minutes when the stored value isn't in the list, e.g. a stored 20.
        int checked = 2;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("Actualización de todos los widgets")
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    // Choosing the value already stored skips the write and the rescheduling.
                    if (values[which] != current) {
                        getSharedPreferences("settings", MODE_PRIVATE).edit()
                                .putInt("minutes", values[which]).apply();
                        Scheduler.configure(this);
                    }
                    d.dismiss();
                    finish();
                })
                .setNegativeButton("Cancelar", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }
}
