/*
 * Keeps a local, sorted union of positive integer ids exchanged with a page through a bundled
 * script. The constructor reads the script from assets once. sync evaluates it in the WebView with
 * the stored ids as argument, then merges the returned array with the stored one. It writes the
 * result back to the "ids" preference only when the result differs.
 */
package es.obvavel.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

final class JulianinCollectionBackup {
    private final SharedPreferences prefs;
    private String script;
    private boolean syncing;

    JulianinCollectionBackup(Context context) {
        prefs = context.getSharedPreferences("julianin_collection_backup", Context.MODE_PRIVATE);
        try (InputStream input = context.getAssets().open("julianin-collection-backup.js");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            script = new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            // A missing or unreadable asset leaves script null, and sync then does nothing.
            script = null;
        }
    }

    void sync(WebView view) {
        // The flag blocks a second evaluation while one is pending. The evaluateJavascript
        // callback clears it on the UI thread.
        if (script == null || syncing) return;
        JSONArray stored;
        try {
            // A corrupt stored value aborts this sync and leaves it untouched.
            stored = new JSONArray(prefs.getString("ids", "[]"));
        } catch (JSONException error) {
            return;
        }
        syncing = true;
        // The script is expected to evaluate to a function called with the stored array. raw is
        // the JSON form of its result, and a non-array makes the parse below throw and be ignored.
        view.evaluateJavascript(script + "(" + stored + ")", raw -> {
            syncing = false;
            try {
                JSONArray received = new JSONArray(raw);
                TreeSet<Long> ids = new TreeSet<>();
                // Re-reads the preference rather than reusing stored, so ids written between the
                // call and this callback are kept. TreeSet removes duplicates and sorts ascending.
                append(ids, new JSONArray(prefs.getString("ids", "[]")));
                append(ids, received);
                JSONArray merged = new JSONArray();
                for (long id : ids) merged.put(id);
                String value = merged.toString();
                if (!value.equals(prefs.getString("ids", "[]")))
                    prefs.edit().putString("ids", value).apply();
            } catch (JSONException ignored) {}
        });
    }

    /**
     * Keeps only positive whole numbers up to 2^53 − 1, the range in which a double holds every
     * integer exactly. For example, 12.0 is added, while 12.5, -3, 0 and the string "7" are
     * skipped.
     */
    private static void append(TreeSet<Long> target, JSONArray values) {
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            if (!(value instanceof Number)) continue;
            double id = ((Number) value).doubleValue();
            if (id <= 0 || id > 9007199254740991.0 || id != Math.floor(id)) continue;
            target.add((long) id);
        }
    }
}
