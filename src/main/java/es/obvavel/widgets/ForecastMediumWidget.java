/*
 * Fetches the forecast JSON, keeps the last valid copy, and redraws every placed forecast widget
 * of the three sizes. update downloads and parses the JSON, and checks that
 * ForecastArtwork.upcoming finds entries from today's date in Madrid. It then saves the raw text
 * and fetch time in the "forecast" preferences and calls render. render draws one bitmap per size
 * and pushes it, with three tap targets, to each placed widget. The lifecycle callbacks hand
 * scheduling to Scheduler, and the refresh button's broadcast returns through onReceive. kind,
 * rank and name turn one forecast slot into a weather key, a severity number and a Spanish label.
 */
package es.obvavel.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastMediumWidget extends AppWidgetProvider {
    private static final String FORECAST_URL = "https://forecast.example/prevision-ecmwf.json";
    private static final ZoneId MADRID = ZoneId.of("Europe/Madrid");
    /**
     * installed and render only look at the classes listed here. A size class missing from this
     * array is neither counted as placed nor redrawn.
     */
    private static final Class<?>[] PROVIDERS = {ForecastSmallWidget.class, ForecastMediumWidget.class, ForecastLargeWidget.class};

    /**
     * Returns true as soon as any listed provider has at least one placed widget. Returns false
     * only when no size is placed anywhere.
     */
    static boolean installed(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : PROVIDERS)
            if (manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0) return true;
        return false;
    }

    /**
     * Both the first instance of this provider being added and the last being removed go to
     * Scheduler.configure. The schedule is therefore reconsidered whenever placement changes.
     */
    @Override public void onEnabled(Context context) {
        Scheduler.configure(context);
    }

    @Override public void onDisabled(Context context) {
        Scheduler.configure(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Draws from whatever is already stored before Scheduler.refresh is called, so new or
        // resized widgets get an image right away.
        render(context);
        Scheduler.refresh(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled and onDisabled.
        // Only the custom REFRESH action, sent by the refresh button built in render, is handled
        // here.
        super.onReceive(context, intent);
        if ("es.obvavel.widgets.REFRESH".equals(intent.getAction()))
            Scheduler.refresh(context);
    }

    static void update(Context context) {
        // No download happens when no widget of any size is on a home screen.
        if (!installed(context)) return;

        try {
            // The millisecond timestamp makes every request URL unique, so an intermediate HTTP
            // cache cannot answer with an older stored copy.
            String fresh = FORECAST_URL + "?t=" + System.currentTimeMillis();
            String text = new String(WeatherWorker.download(fresh), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(text);
            // A body that parses but yields no upcoming entries is turned into a JSONException. It
            // lands in the catch below, so the previously saved forecast is not overwritten.
            if (ForecastArtwork.upcoming(body, LocalDate.now(MADRID)).isEmpty())
                throw new JSONException("Previsión no válida");
            // Reached only after download, parse and validation all succeed. apply writes
            // asynchronously.
            context.getSharedPreferences("forecast", Context.MODE_PRIVATE)
                    .edit()
                    .putString("json", text)
                    .putLong("fetched", System.currentTimeMillis())
                    .apply();
        } catch (Exception error) {
            // Any failure, whether network, parse or validation, is only logged. Execution still
            // falls through to render, so the widgets are redrawn from the older stored data.
            Log.w("MeteoWidget", "Previsión no disponible", error);
        }
        render(context);
    }

    static void render(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : PROVIDERS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids.length == 0) continue;
            // Any provider other than the small and large classes, including this class itself,
            // gets the MEDIUM artwork.
            ForecastArtwork.Size size =
                    provider == ForecastSmallWidget.class ? ForecastArtwork.Size.SMALL
                    : provider == ForecastLargeWidget.class ? ForecastArtwork.Size.LARGE
                    : ForecastArtwork.Size.MEDIUM;
            // One bitmap per size is drawn and shared by every instance of that size.
            Bitmap image = ForecastArtwork.draw(context, size);
            for (int id : ids) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_forecast);
                views.setImageViewBitmap(R.id.forecast_artwork, image);
                views.setViewVisibility(R.id.widget_loading, View.GONE);
                Intent openApp = new Intent(context, MainActivity.class);
                // Using the widget id as request code keeps one PendingIntent per instance.
                // Otherwise FLAG_UPDATE_CURRENT would let equal intents from different widgets
                // collapse into a single shared one.
                views.setOnClickPendingIntent(R.id.forecast_artwork, PendingIntent.getActivity(context, id, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // The widget id is carried in the data URI. Each instance's settings intent
                // therefore differs and names its own widget.
                Intent settings = new Intent(context, WidgetSettingsActivity.class)
                        .setData(Uri.parse("obvavel://widget/settings/" + id))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                views.setOnClickPendingIntent(R.id.settings, PendingIntent.getActivity(context, id, settings, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // The broadcast is addressed to the concrete provider class, whose inherited
                // onReceive catches the REFRESH action.
                Intent refresh = new Intent(context, provider).setAction("es.obvavel.widgets.REFRESH");
                views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, id, refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                manager.updateAppWidget(id, views);
            }
        }
    }

    static String kind(JSONObject slot) {
        double rain = slot.optDouble("rain", 0.0);
        // The interval is clamped to at least one hour, which avoids division by zero and negative
        // rates; a missing value means 3. For example, 6 mm over 3 h gives 2 mm/h, "drizzle",
        // while 9 mm gives 3 mm/h, "rain".
        double interval = Math.max(1.0, slot.optDouble("intervalHours", 3.0));
        double hourly = rain / interval;
        // Below 0.1 mm the slot counts as dry, whatever the type code says.
        boolean wet = rain >= 0.1;
        int type = slot.optInt("precipitationType", 0);
        double convective = slot.optDouble("convectiveRain", 0.0);
        // The checks run in order and the first match wins. Precipitation-type codes come first,
        // then snow water, then convective rain with CAPE, then the share of convective rain, and
        // finally the hourly rate.
        if (wet && (type == 3 || type == 12)) return "freezing";
        if (wet && type == 8) return "ice";
        if (wet && type == 7) return "sleet";
        if (wet && (slot.optDouble("snowWater", 0.0) >= 0.1 || type == 5 || type == 6)) return "snow";
        if (wet && convective >= 0.1 && slot.optDouble("cape", 0.0) >= 200) return "storm";
        // Example: 2 mm total with 1.2 mm convective passes the half-share test and gives
        // "showers", provided CAPE is below 200.
        if (wet && convective >= 0.1 && convective >= rain * 0.5) return "showers";
        if (wet) return hourly >= 2.5 ? "rain" : "drizzle";
        double visibility = slot.optDouble("visibility", Double.NaN);
        // A missing visibility is NaN, which fails both comparisons, so this test is skipped.
        if (visibility >= 0 && visibility < 1000) return "fog";
        double temp = slot.optDouble("temp", Double.NaN), dew = slot.optDouble("dewpoint", Double.NaN);
        // A missing temp or dewpoint makes the difference NaN, so the test fails. A missing
        // lowCloud defaults to 0 and a missing wind to 99, and either also fails the check.
        if (temp - dew <= 0.7 && slot.optDouble("lowCloud", 0) >= 80 && slot.optDouble("wind", 99) <= 10) return "fog";
        double cloud = slot.optDouble("cloud", Double.NaN);
        // Cloud-cover bands: 5 gives "sun", 20 gives "fair", 50 gives "partly", and 75 or more
        // gives "cloud".
        if (Double.isNaN(cloud)) return "cloud";
        if (cloud < 10) return "sun";
        if (cloud < 30) return "fair";
        if (cloud < 75) return "partly";
        return "cloud";
    }

    /**
     * Maps a kind key to a severity number: "freezing" 7 is highest, then "storm"/"ice" 6,
     * "snow"/"sleet" 5, "showers" 4, "rain" 3, "drizzle" 2 and "fog" 1. The sky-only kinds and
     * unknown keys get 0.
     */
    static int rank(String key) {
        switch (key) {
            case "storm":
            case "ice":
                return 6;
            case "freezing":
                return 7;
            case "showers":
                return 4;
            case "rain":
                return 3;
            case "drizzle":
                return 2;
            case "snow":
            case "sleet":
                return 5;
            case "fog":
                return 1;
        }
        return 0;
    }

    /**
     * Returns the Spanish label for a kind key. Unknown keys get the same label as "cloud".
     */
    static String name(String key) {
        switch (key) {
            case "sun": return "Despejado";
            case "fair": return "Poco nuboso";
            case "partly": return "Nubes y claros";
            case "drizzle": return "Lluvia débil";
            case "rain": return "Lluvia";
            case "showers": return "Chubascos";
            case "storm": return "Pos. tormentas";
            case "snow": return "Nieve";
            case "sleet": return "Aguanieve";
            case "fog": return "Posible niebla";
            case "freezing": return "Lluvia helada";
            case "ice": return "Hielo";
            case "cloud": return "Cubierto";
        }
        return "Cubierto";
    }
}
