/*
 * Renders a multi-day weather forecast from a cached JSON document into a fixed-size ARGB bitmap.
 * The bitmap has a title, one column per upcoming day and a footer with the model run and fetch
 * times. The context overload reads the JSON string and fetch time from the "forecast" preferences
 * and picks a night background from the UI mode. It passes today's Madrid date to the pure
 * overload, which filters and sorts days through upcoming and draws each column through drawDay. A
 * JSONException, including having no days left, replaces the columns and footer with a centered
 * unavailable message.
 */
package es.obvavel.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ForecastArtwork {
    /**
     * Calendar days of samples, today's date and the footer clock are taken in this zone rather
     * than the device zone.
     */
    private static final ZoneId MADRID = ZoneId.of("Europe/Madrid");
    private static final Locale SPANISH = new Locale("es", "ES");
    private static final DateTimeFormatter WEEKDAY = DateTimeFormatter.ofPattern("EEE", SPANISH);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d/M");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm").withZone(MADRID);
    /**
     * Rain in millimetres that fills the rain bar; more is clamped, so 10 mm fills 40% and 30 mm
     * fills 100%.
     */
    private static final double MAX_RAIN = 25;
    private static final int MUTED = 0xffbfc4cc;
    private static final int RAIN = 0xff36c5f0;
    private static final int RAIN_TRACK = 0xff253d4b;
    /**
     * Each STEPS array pairs index by index with the COLORS array of the same length, and its
     * values must rise for scale to interpolate correctly.
     */
    private static final int[] MAX_STEPS = {5, 12, 17, 22, 27, 32, 35};
    private static final int[] MAX_COLORS = {0xffffe0ad, 0xffffd095, 0xffffb86b, 0xffff9b45, 0xffff782f, 0xffff5428,
            0xffff3030};
    private static final int[] MIN_STEPS = {0, 3, 5, 8, 10, 12, 15};
    private static final int[] MIN_COLORS = {0xffc6f3ff, 0xffa4e8fa, 0xff91e0fa, 0xff79d8f5, 0xff53c2ff, 0xff348fff,
            0xff2875ff};
    private static final int[] WIND_STEPS = {0, 5, 10, 20, 30, 40, 50, 60};
    private static final int[] WIND_COLORS = {0xffe5d8fa, 0xffe5d8fa, 0xffcdb5f3, 0xffb997f0, 0xffa475f0, 0xff8952e8,
            0xff7133db, 0xff6025c2};
    private static final int[] GUST_STEPS = {0, 10, 20, 30, 40, 50, 60, 70, 80};
    private static final int[] GUST_COLORS = {0xffe5d8fa, 0xffe5d8fa, 0xffcdb5f3, 0xffb997f0, 0xffa475f0, 0xff8952e8,
            0xff7133db, 0xff682bcf, 0xff6025c2};

    /**
     * Pixel width and height of the output and the most day columns it may show; only LARGE uses
     * the tall layout with condition name, vertical rain bar, wind, gust and direction rows.
     */
    enum Size {
        SMALL(480, 480, 3), MEDIUM(960, 450, 6), LARGE(960, 960, 6);
        final int width;
        final int height;
        final int days;

        Size(int width, int height, int days) {
            this.width = width;
            this.height = height;
            this.days = days;
        }
    }

    static Bitmap draw(Context context, Size size) {
        SharedPreferences cache = context.getSharedPreferences("forecast", Context.MODE_PRIVATE);
        boolean night = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // With nothing cached, the stored text cannot be parsed as an object and the unavailable
        // message is drawn; a fetch time of 0 prints --:-- in the footer.
        Bitmap bitmap = draw(
                cache.getString("json", ""),
                cache.getLong("fetched", 0),
                LocalDate.now(MADRID),
                size,
                night);
        return size == Size.SMALL ? WeatherWidget.bounded(bitmap) : WeatherWidget.screenBounded(context, bitmap);
    }

    /**
     * Takes the date and theme as parameters instead of reading the clock or configuration, so the
     * same inputs always give the same picture.
     */
    static Bitmap draw(String json, long fetched, LocalDate today, Size size, boolean night) {
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawColor(night ? 0xff000000 : 0xff1c3b53);

        center(canvas, paint, size == Size.SMALL
                ? "Meteoreocín" : "Meteoreocín · Previsión", size.width / 2f, size == Size.LARGE ? 54 : 47,
                size == Size.SMALL ? 32 : 37, size.width - 28, Color.WHITE, true);
        try {
            JSONObject forecast = new JSONObject(json);
            List<JSONObject> days = upcoming(forecast, today);
            // A forecast with only past days, or one flagged simulated, goes through the same
            // catch as unparseable JSON.
            if (days.isEmpty()) throw new JSONException("Previsión caducada");
            // Five upcoming days on SMALL give 3 columns, and two days on MEDIUM give 2 wider
            // columns.
            int columns = Math.min(days.size(), size.days);
            float margin = 10;
            // For MEDIUM with 6 columns, (960 - 20) / 6 ≈ 156.7 px, so the first center is about
            // 88.3 and text may use about 144.7 px.
            float width = (size.width - margin * 2) / columns;
            JSONArray raw = forecast.optJSONArray("rawSamples");
            for (int column = 0; column < columns; column++) {
                JSONObject day = days.get(column);
                // upcoming only keeps days whose isoDate parsed, so this parse cannot fail here.
                LocalDate date = LocalDate.parse(day.optString("isoDate"));
                String kind = dayKind(day, date, raw);
                float center = margin + (column + 0.5f) * width;
                drawDay(canvas, paint, size, day, date, kind, center, width - 12);
            }
            String model = modelTime(forecast.optString("run"));
            String refresh = fetched > 0 ? CLOCK.format(Instant.ofEpochMilli(fetched)) : "--:--";
            String timestamps = "Modelo " + model + " · Widget " + refresh;
            if (size == Size.SMALL) {
                center(canvas, paint, timestamps, 240, 435, 19, 380, MUTED, false);
                center(canvas, paint, "ECMWF · CC BY 4.0", 240, 459, 18, 340, MUTED, false);
            } else {
                center(canvas, paint, "ECMWF · CC BY 4.0 · " + timestamps, size.width / 2f,
                        size.height - 25, 20, size.width - 170, MUTED, false);
            }
        } catch (JSONException unavailable) {
            center(canvas, paint, "Previsión no disponible", size.width / 2f,
                    size.height / 2f, 30, size.width - 40, Color.WHITE, true);
        }
        return bitmap;
    }

    /**
     * Keeps the day objects dated today or later, sorted by their isoDate text. That order matches
     * date order for four-digit-year ISO dates. A missing array or "simulated": true gives an
     * empty list. Entries that are not objects, or whose date does not parse, are dropped
     * silently.
     */
    static List<JSONObject> upcoming(JSONObject forecast, LocalDate today) {
        List<JSONObject> days = new ArrayList<>();
        JSONArray values = forecast.optJSONArray("days");
        if (values == null || forecast.optBoolean("simulated", false)) return days;
        for (int index = 0; index < values.length(); index++) {
            JSONObject day = values.optJSONObject(index);
            if (day == null) continue;
            try {
                if (!LocalDate.parse(day.optString("isoDate")).isBefore(today)) days.add(day);
            } catch (DateTimeException ignored) {
            }
        }
        days.sort(Comparator.comparing(day -> day.optString("isoDate")));
        return days;
    }

    /**
     * Picks the icon kind for one day. It scans the raw samples whose "valid" instant falls on
     * that date in Madrid and keeps the highest-ranked kind. Without raw data, or with no matching
     * sample, it uses the aggregate "kind", defaulting to "cloud". If the kept kind ranks at or
     * below 0 and some finite cloud values exist, the mean cloud cover decides instead. For
     * example, clouds of 20 and 30 average 25, which gives "fair".
     */
    private static String dayKind(JSONObject aggregate, LocalDate date, JSONArray raw) {
        if (raw == null) return aggregate.optString("kind", "cloud");
        String kind = "cloud";
        double clouds = 0;
        int cloudCount = 0;
        boolean found = false;
        for (int index = 0; index < raw.length(); index++) {
            JSONObject sample = raw.optJSONObject(index);
            if (sample == null) continue;
            try {
                // Samples with an unparseable instant, or from another day, are skipped, so one
                // raw array can cover the whole forecast.
                if (!Instant.parse(sample.optString("valid")).atZone(MADRID).toLocalDate().equals(date)) continue;
            } catch (DateTimeException ignored) {
                continue;
            }
            found = true;
            // Keep the most severe kind seen during the day.
            String candidate = ForecastMediumWidget.kind(sample);
            if (ForecastMediumWidget.rank(candidate) > ForecastMediumWidget.rank(kind)) kind = candidate;
            double cloud = sample.optDouble("cloud");
            if (Double.isFinite(cloud)) {
                clouds += cloud;
                cloudCount++;
            }
        }
        if (!found) return aggregate.optString("kind", "cloud");
        if (ForecastMediumWidget.rank(kind) > 0 || cloudCount == 0) return kind;
        // Without precipitation, classify by mean cloud cover.
        double cloud = clouds / cloudCount;
        if (cloud < 10) return "sun";
        if (cloud < 30) return "fair";
        return cloud < 75 ? "partly" : "cloud";
    }

    /**
     * Lays out one column centered at x. Positions and font sizes are fixed per layout, and width
     * is the widest any text may get. The weekday abbreviation is Spanish with its dots stripped.
     * Missing "max" or "min" become NaN, so their colours fall back to fixed values.
     */
    private static void drawDay(Canvas canvas, Paint paint, Size size, JSONObject day, LocalDate date, String kind,
            float x, float width) {
        boolean large = size == Size.LARGE;
        center(canvas, paint, date.format(WEEKDAY).replace(".", ""), x, large ? 118 : 91, 28, width, Color.WHITE, true);
        center(canvas, paint, date.format(DAY), x, large ? 151 : 119, 23, width, MUTED, false);
        float iconSize = large ? 114 : 84;
        ForecastIcon.drawKind(canvas, kind, x - iconSize / 2, large ? 178 : 129, iconSize);
        double maximum = day.optDouble("max");
        double minimum = day.optDouble("min");
        int hot = scale(maximum, MAX_STEPS, MAX_COLORS, 0xffffb86b);
        int cold = scale(minimum, MIN_STEPS, MIN_COLORS, 0xff79d8f5);
        center(canvas, paint, LargeWidgetArtwork.wholeDegrees(maximum), x,
                large ? 355 : 256, large ? 59 : 51, width, hot, true);
        center(canvas, paint, LargeWidgetArtwork.wholeDegrees(minimum), x,
                large ? 408 : 297, large ? 40 : 35, width, cold, true);

        // Wind is the mean of the finite entries of the "wind" array; without any, it is NaN and
        // prints as a dash.
        double wind = mean(day.optJSONArray("wind"));
        double rain = day.optDouble("total");
        // An exact total of 0 prints a dash, as does a missing total (NaN) through value;
        // otherwise, for example, 12.46 prints "12,5 mm".
        String rainText = rain == 0 ? "—" : value(rain, " mm");
        String direction = day.optString("direction", "");
        int windColor = scale(wind, WIND_STEPS, WIND_COLORS, LargeWidgetArtwork.WIND);
        if (large) {
            center(canvas, paint, ForecastMediumWidget.name(kind), x, 467, 26, width, Color.WHITE, false);
            center(canvas, paint, rainText, x, 513, 28, width, RAIN, true);
            rainBar(canvas, paint, rain, new RectF(x - 20, 530, x + 20, 635), true);
            center(canvas, paint, "Viento", x, 680, 25, width, MUTED, false);
            center(canvas, paint, value(wind, " km/h"), x, 716, 28, width, windColor, true);
            center(canvas, paint, "Racha", x, 765, 25, width, MUTED, false);
            double gust = day.optDouble("gustMax");
            center(canvas, paint, value(gust, " km/h"), x, 800, 28, width,
                    scale(gust, GUST_STEPS, GUST_COLORS, LargeWidgetArtwork.GUST), true);
            // An empty compass label is replaced by a dash on the LARGE direction row.
            String compass = WindDirection.label(direction);
            WindDirection.drawLine(canvas, paint, compass.isEmpty() ? "—" : compass,
                    direction, x, 853, 30, width, Color.WHITE, true);
        } else {
            WindDirection.drawLine(canvas, paint, value(wind, " km/h"), direction,
                    x, 336, 24, width, windColor, true);
            center(canvas, paint, rainText, x, 373, 25, width, RAIN, true);
            // The small layout's horizontal rain bar spans 72% of the column's text width.
            rainBar(canvas, paint, rain, new RectF(x - width * 0.36f, 382, x + width * 0.36f, 395), false);
        }
    }

    /**
     * Averages only finite entries, so null, missing or non-numeric elements are ignored; an empty
     * or all-invalid array yields NaN.
     */
    private static double mean(JSONArray values) {
        if (values == null) return Double.NaN;
        double total = 0;
        int count = 0;
        for (int index = 0; index < values.length(); index++) {
            double value = values.optDouble(index);
            if (!Double.isFinite(value)) continue;
            total += value;
            count++;
        }
        return count == 0 ? Double.NaN : total / count;
    }

    private static String value(double value, String unit) {
        // Uses the Spanish locale, so decimals print with a comma; NaN or infinite values print as
        // a dash.
        return Double.isFinite(value) ? String.format(SPANISH, "%.1f%s", value, unit) : "—";
    }

    /**
     * The run must be a full ISO instant; a missing or malformed value shows --:-- instead of
     * failing the whole drawing.
     */
    private static String modelTime(String run) {
        try {
            return CLOCK.format(Instant.parse(run));
        } catch (DateTimeException ignored) {
            return "--:--";
        }
    }

    /**
     * Interpolates linearly between the two colours around value, channel by channel. NaN returns
     * the fallback, values at or below the first step return the first colour, and values above
     * the last step return the last colour. Example: a maximum of 20 lies between 17 and 22, so
     * the fraction is 0.6. Green then goes 184 → 184 + (155 - 184) × 0.6 ≈ 167 and blue 107 → 84,
     * giving rgb(255, 167, 84). The result is always opaque.
     */
    private static int scale(double value, int[] steps, int[] colors, int fallback) {
        if (!Double.isFinite(value)) return fallback;
        if (value <= steps[0]) return colors[0];
        for (int index = 1; index < steps.length; index++) {
            if (value <= steps[index]) {
                double fraction = (value - steps[index - 1]) / (steps[index] - steps[index - 1]);
                return Color.rgb(
                        mix(Color.red(colors[index - 1]), Color.red(colors[index]), fraction),
                        mix(Color.green(colors[index - 1]), Color.green(colors[index]), fraction),
                        mix(Color.blue(colors[index - 1]), Color.blue(colors[index]), fraction));
            }
        }
        return colors[colors.length - 1];
    }

    /**
     * Rounds to the nearest channel value, so a fraction between 0 and 1 stays within 0–255.
     */
    private static int mix(int first, int second, double fraction) {
        return (int) Math.round(first + (second - first) * fraction);
    }

    /**
     * The track is drawn even for missing or zero rain. The fill grows up from the bottom when
     * vertical and rightward otherwise. For example, 5 mm is 0.2 of the bar, about 21 px of
     * LARGE's 105 px bar.
     */
    private static void rainBar(Canvas canvas, Paint paint, double rain, RectF area, boolean vertical) {
        paint.setColor(RAIN_TRACK);
        canvas.drawRect(area, paint);
        if (!Double.isFinite(rain) || rain <= 0) return;
        float fraction = (float) Math.min(1, rain / MAX_RAIN);
        paint.setColor(RAIN);
        if (vertical) canvas.drawRect(area.left, area.bottom - area.height() * fraction, area.right, area.bottom, paint);
        else canvas.drawRect(area.left, area.top, area.left + area.width() * fraction, area.bottom, paint);
    }

    /**
     * Every call restyles the shared paint first, so colours left by earlier text or rain bars do
     * not carry over. If the measured text is wider than maximumWidth, the size shrinks by that
     * ratio, so 400 px of text in 200 px gets half of preferredSize. Text never grows past
     * preferredSize, and Math.max(1, …) avoids dividing by zero for empty text.
     */
    private static void center(Canvas canvas, Paint paint, String text, float x, float y, float preferredSize,
            float maximumWidth, int color, boolean bold) {
        LargeWidgetArtwork.writeStyle(paint, preferredSize, color, bold, Paint.Align.CENTER);
        paint.setTextSize(preferredSize * Math.min(1, maximumWidth / Math.max(1, paint.measureText(text))));
        canvas.drawText(text, x, y, paint);
    }
}
