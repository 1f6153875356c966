/*
 * Draws the small, medium and large widgets and wires their buttons, choosing the layout from the
 * runtime subclass. onUpdate renders the cached weather and photo for the given ids, then asks
 * Scheduler for a refresh; the package-level render redraws every instance of one provider. Two
 * static maps, both guarded by locking published, hold state across calls: a pixel hash per widget
 * id so unchanged images are not pushed again, and the last time each id was published from
 * onUpdate so repeats within ten seconds are dropped.
 */
package es.obvavel.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherWidget extends AppWidgetProvider {
    /**
     * Widget id to the pixel hash last published successfully for it.
     */
    private static final Map<Integer, Integer> published = new HashMap<>();
    /**
     * Widget id to the elapsedRealtime of its last publish from onUpdate.
     */
    private static final Map<Integer, Long> restored = new HashMap<>();

    /**
     * Shrinks the bitmap, keeping its aspect ratio, until its pixel count fits the screen's; e.g.
     * a 1080×2400 screen (2592000 px) turns 2000×2000 into 1609×1609. The original is recycled
     * when scaled, so callers must use only the returned bitmap.
     */
    static Bitmap screenBounded(Context context, Bitmap original) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double screenPixels = (double) metrics.widthPixels * metrics.heightPixels;
        double currentPixels = (double) original.getWidth() * original.getHeight();
        if (screenPixels <= 0 || currentPixels <= screenPixels) return original;
        double scale = Math.sqrt(screenPixels / currentPixels);
        Bitmap scaled = Bitmap.createScaledBitmap(original,
                Math.max(1, (int) (original.getWidth() * scale)),
                Math.max(1, (int) (original.getHeight() * scale)), true);
        original.recycle();
        return scaled;
    }

    /**
     * Caps the area at 192000 pixels and the width at 600; a 480×480 image becomes 438×438. The
     * original is recycled when scaled.
     */
    static Bitmap bounded(Bitmap original) {
        final int maxPixels = 600 * 320;
        int width = Math.min(600, (int) Math.sqrt((double) maxPixels * original.getWidth() / original.getHeight()));
        if (original.getWidth() <= width) return original;
        Bitmap scaled = Bitmap.createScaledBitmap(original, width, Math.max(1, original.getHeight() * width / original.getWidth()), true);
        original.recycle();
        return scaled;
    }

    /**
     * Upper-cases the direction and returns the arrow pointing where the wind blows to, so "N"
     * gives ↓; compound names use their N or S and E letters, e.g. "ne" gives ↙ and "SSW" gives ↗.
     * Unmatched input gives an empty string.
     */
    static String windArrow(String d) {
        String key=d.toUpperCase(Locale.ROOT); if(key.equals("N"))return "↓"; if(key.equals("S"))return "↑";
        if(key.equals("E"))return "←"; if(key.equals("W")||key.equals("O"))return "→";
        if(key.contains("N"))return key.contains("E")?"↙":"↘"; if(key.contains("S"))return key.contains("E")?"↖":"↗"; return "";
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        long now = SystemClock.elapsedRealtime();
        int[] idsToPublish;
        synchronized (published) {
            // Skip ids that were already republished within the last 10 seconds.
            idsToPublish = Arrays.stream(ids).filter(id -> {
                Long lastRestore = restored.get(id);
                return lastRestore == null || now - lastRestore >= 10000;
            }).toArray();
            // Times are recorded inside the lock, so two overlapping calls cannot both pass the
            // filter for one id.
            for (int id : idsToPublish) restored.put(id, now);
        }
        if (idsToPublish.length == 0) return;
        SharedPreferences cache = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
        WeatherWorker.Data base = WeatherWorker.parse(cache.getString("last", ""));
        base.forecast = cache.getString("forecast", "");
        // Any subclass other than MediumWidget or LargeWidget gets the small layout.
        Class<?> type = getClass();
        boolean medium = type == MediumWidget.class;
        boolean large = type == LargeWidget.class;
        int layout = medium ? R.layout.widget_medium : large ? R.layout.widget_large : R.layout.widget_small;
        // The small layout draws no photo, so none is loaded for it.
        Bitmap photo = layout == R.layout.widget_small ? null : WeatherWorker.cachedPhoto(context);
        // Passing true forces publishing even when the pixels match the last hash.
        render(context, manager, type, layout, base, photo, idsToPublish, true);
        Scheduler.refresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        synchronized (published) {
            for (int id : ids) {
                // Dropping both entries lets a reused id be published again at once.
                published.remove(id);
                restored.remove(id);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The refresh button's broadcast only queues a job; super still handles the standard
        // widget actions.
        if ("es.obvavel.widgets.REFRESH".equals(intent.getAction())) Scheduler.refresh(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Other providers share the alarm, so it is only reconfigured once no widgets of any kind
        // remain.
        if (!Scheduler.hasWidgets(context)) Scheduler.configure(context);
    }

    @Override
    public void onEnabled(Context context) {
        Scheduler.configure(context);
    }

    /**
     * Redraws every current instance of the provider without forcing, so ids showing the same
     * pixels are skipped.
     */
    static void render(Context context, Class<?> provider, int layout, WeatherWorker.Data data, Bitmap photo) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, provider);
        render(context, manager, provider, layout, data, photo, manager.getAppWidgetIds(component), false);
    }

    private static void render(Context context, AppWidgetManager manager, Class<?> provider, int layout, WeatherWorker.Data data, Bitmap photo, int[] ids, boolean restored) {
        if (ids.length == 0) return;

        // Night mode selects the dark palette in every artwork drawer.
        boolean night = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The medium layout maps to medium_artwork; any layout other than small and medium maps to
        // large_artwork.
        int artworkId = layout == R.layout.widget_small ? R.id.small_artwork
                : layout == R.layout.widget_medium ? R.id.medium_artwork : R.id.large_artwork;
        Bitmap bitmap = layout == R.layout.widget_small ? bounded(SmallWidgetArtwork.draw(data, night))
                : screenBounded(context, layout == R.layout.widget_medium
                ? MediumWidgetArtwork.draw(data, photo, night)
                : LargeWidgetArtwork.draw(data, photo, night));
        // Hashing every pixel gives a version that equals the stored one when the drawing has not
        // changed.
        int[] bitmapPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(bitmapPixels, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
        int version = Arrays.hashCode(bitmapPixels);

        for (int id : ids) {
            // The lock is held per id while building and pushing its views, keeping the published
            // map in step with what was sent.
            synchronized (published) {
                Integer previous = published.get(id);
                // Unchanged pixels are only republished when forced.
                if (!restored && previous != null && previous == version) continue;
                RemoteViews views = new RemoteViews(context.getPackageName(), layout);
                views.setImageViewBitmap(artworkId, bitmap);
                views.setViewVisibility(R.id.widget_loading, View.GONE);

            Intent intent = new Intent(context, provider).setAction("es.obvavel.widgets.REFRESH")
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // Using the widget id as request code keeps each widget's PendingIntent separate, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent refresh = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.refresh, refresh);

            Intent open = new Intent(context, MainActivity.class);
            PendingIntent opened = PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.title, opened);
            views.setOnClickPendingIntent(artworkId, opened);

            // The id in the data URI makes each widget's settings intent distinct.
            Intent settings = new Intent(context, WidgetSettingsActivity.class)
                    .setData(Uri.parse("obvavel://widget/settings/" + id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            PendingIntent configure = PendingIntent.getActivity(context, id, settings,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.settings, configure);

                try {
                    manager.updateAppWidget(id, views);
                    // The hash is stored only after a successful update, so a failed id is
                    // published again next time.
                    published.put(id, version);
                } catch (RuntimeException e) {
                    Log.e("MeteoWidget", "Update failed for " + id, e);
                }
            }
        }
    }
}
