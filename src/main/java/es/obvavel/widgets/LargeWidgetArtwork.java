/*
 * Draws the large current-conditions widget as one 960×960 bitmap and provides text and layout
 * helpers that MediumWidgetArtwork reuses. draw paints the background, forecast icon, title,
 * update time, big temperature and max/min. It then adds a four-row grid of rain, wind, pressure
 * and humidity, and, when a photo is given, places it in the bottom band with rounded corners.
 * Every helper sets colour, size, typeface and alignment on the shared Paint before drawing, so
 * later drawing must not depend on earlier paint state.
 */
package es.obvavel.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

final class LargeWidgetArtwork {
    /**
     * Text colours for the metric rows; HUMIDITY is also used by MediumWidgetArtwork.
     */
    static final int WIND = 0xFFB997F0;
    static final int GUST = 0xFFEDD0FF;
    static final int PRESSURE = 0xFFC4C4C4;
    static final int HUMIDITY = 0xFF6FE0C2;

    static Bitmap draw(WeatherWorker.Data data, Bitmap photo, boolean dark) {
        Bitmap img = Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(img);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        cv.drawColor(dark ? Color.BLACK : Color.rgb(0x1C, 0x3B, 0x53));

        Bitmap forecast = ForecastIcon.draw(data.forecast);
        // The forecast icon is scaled into a 148-pixel square at the top left.
        cv.drawBitmap(forecast, null, new RectF(73f, 4f, 221f, 152f), p);

        write(cv, p, "Meteoreocín", 54f, 159f, 33f, Color.WHITE, true, Paint.Align.LEFT);
        write(cv, p, "Act. " + data.time, 54f, 195f, 28f, dark ? Color.WHITE : 0xFFBFC4CC, false, Paint.Align.LEFT);

        write(cv, p, decimalComma(data.temp) + "°", 480f, 138f, 114f, Color.WHITE, true, Paint.Align.CENTER);
        write(cv, p, "MÁX. / MÍN.", 906f, 85f, 28f, 0xFFBFC4CC, false, Paint.Align.RIGHT);
        temperatures(cv, p, data, 906f, 142f, 39f, Paint.Align.RIGHT);

        // labels, values and subtitles are parallel: index i fills row i. The empty wind value is
        // never drawn because row 1 goes to WindDirection.
        String[] labels = {"Lluvia", "Viento", "Barómetro", "Humedad"};
        String[] values = {
                decimalComma(data.rain) + " mm", "",
                decimalComma(data.press) + " hPa", data.hum + " %" };
        String[] subtitles = {
                "Int. " + decimalComma(data.rate) + " mm/h",
                "Racha " + decimalComma(data.gust) + " km/h",
                "Tend. " + decimalComma(data.trend) + " hPa",
                "WEBCAM HELGUERA"
        };
        for (int i = 0; i < 4; i++) {
            // Row baselines fall at 265, 333, 401 and 469.
            float y = 265f + i * 68f;
            write(cv, p, labels[i], 220f, y, 31f, Color.WHITE, true, Paint.Align.CENTER);
            if (i == 1) {
                WindDirection.observation(cv, p, data, 480f, y, 29f, 230f, true);
            } else {
                write(cv, p, values[i], 480f, y, 29f, i == 0 ? blueColor(dark) : i == 2 ? PRESSURE : HUMIDITY, true, Paint.Align.CENTER);
            }
            // The last subtitle uses a smaller size than the others.
            write(cv, p, subtitles[i], 740f, y, i == 3 ? 17f : 24f,
                    i == 0 ? blueColor(dark) : i == 1 ? GUST : i == 2 ? PRESSURE : 0xFFBFC4CC, false, Paint.Align.CENTER);
        }


        if (photo != null) {
            // The photo is scaled, up or down, to fit a 760×425 box while keeping its aspect
            // ratio, and is centred in that box. For example, 1280×720 gives s ≈ 0.590, so the
            // photo is about 755.6×425 with its left edge at about 102.2 and top at 520.
            float s = Math.min(760f / photo.getWidth(), 425f / photo.getHeight());
            float w = photo.getWidth() * s, h = photo.getHeight() * s;
            float left = (960f - w) / 2f, top = 520f + (425f - h) / 2f;
            RectF dst = new RectF(left, top, left + w, top + h);
            Path clip = new Path();
            clip.addRoundRect(dst, 25f, 25f, Path.Direction.CW);
            // save and restore confine the rounded clip to the photo. The stroke that follows
            // draws a white outline, and the Paint is then returned to fill style.
            cv.save(); cv.clipPath(clip); cv.drawBitmap(photo, null, dst, p); cv.restore();
            p.setColor(Color.WHITE); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f);
            cv.drawRoundRect(dst, 25f, 25f, p); p.setStyle(Paint.Style.FILL);
        }
        return img;
    }


    static int maxColor(boolean dark) { return 0xFFFFB86B; }
    static int blueColor(boolean dark) { return 0xFF79D8F5; }

    /**
     * Swaps every '.' for ',', so "12.5" becomes "12,5".
     */
    static String decimalComma(String value) {
        return value.replace('.', ',');
    }

    static String wholeDegrees(double value) {
        if (!Double.isFinite(value)) return "—";
        // The magnitude is rounded and the sign applied afterwards, so halves round away from
        // zero. For example, -2.5 gives "-3°", not the "-2°" that Math.round(-2.5) would produce.
        // -0.4 rounds to 0 and prints "0°".
        long rounded = Math.round(Math.abs(value));
        return (value < 0.0 ? -rounded : rounded) + "°";
    }

    /**
     * Accepts comma decimals such as "7,6", which gives "8°". Text that cannot be parsed yields
     * the dash.
     */
    static String wholeDegrees(String value) {
        try {
            return wholeDegrees(Double.parseDouble(value.replace(',', '.')));
        } catch (NumberFormatException error) {
            return "—";
        }
    }

    /**
     * Draws the max value in orange, two spaces, then the min value in blue, with no icon, aligned
     * as a single block at x.
     */
    static void temperatures(Canvas cv, Paint p, WeatherWorker.Data data,
            float x, float y, float size, Paint.Align align) {
        coloredLine(cv, p, null, new String[] {
                wholeDegrees(data.max), "  ", wholeDegrees(data.min)
        }, new int[] { maxColor(false), Color.WHITE, blueColor(false) },
                x, y, size, 0f, 0f, true, align);
    }

    static void write(Canvas cv, Paint p, String text, float x, float y,
            float size, int color, boolean bold, Paint.Align align) {
        writeStyle(p, size, color, bold, align);
        cv.drawText(text, x, y, p);
    }

    /**
     * Mutates the caller's Paint; its settings persist into later draws.
     */
    static void writeStyle(Paint p, float size, int color, boolean bold, Paint.Align align) {
        p.setColor(color);
        p.setTextSize(size);
        p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        p.setTextAlign(align);
    }

    static void centeredIconText(Canvas cv, Paint p, Bitmap icon, String text, float centerX, float baselineY,
            float textSize, float iconSize, float gap, boolean bold) {
        p.setTextSize(textSize);
        p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // The icon, gap and text are measured as one group, and the group is centred on centerX.
        float width = iconSize + gap + p.measureText(text);
        float left = centerX - width / 2f;
        Paint.FontMetrics metrics = p.getFontMetrics();
        // With ascent negative, baseline + (ascent + descent) / 2 is the vertical middle of the
        // text. Subtracting half the icon size centres the icon on that line.
        float top = baselineY + (metrics.ascent + metrics.descent) / 2f - iconSize / 2f;
        cv.drawBitmap(icon, null, new RectF(left, top, left + iconSize, top + iconSize), p);
        write(cv, p, text, left + iconSize + gap, baselineY, textSize, Color.WHITE, bold, Paint.Align.LEFT);
    }

    /**
     * Draws differently coloured pieces side by side as one line. colors needs at least as many
     * entries as pieces.
     */
    static void coloredLine(Canvas cv, Paint p, Bitmap icon, String[] pieces, int[] colors,
            float x, float baselineY, float textSize, float iconSize, float gap,
            boolean bold, Paint.Align align) {
        p.setTextSize(textSize);
        p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        float width = icon == null ? 0f : iconSize + gap;
        for (String piece : pieces) width += p.measureText(piece);
        // Total width sets the start for each alignment. For example, RIGHT at x = 906 with width
        // 200 starts at 706, and CENTER with the same width starts at 806.
        float left = align == Paint.Align.RIGHT ? x - width : align == Paint.Align.CENTER ? x - width / 2f : x;
        if (icon != null) {
            Paint.FontMetrics metrics = p.getFontMetrics();
            float top = baselineY + (metrics.ascent + metrics.descent) / 2f - iconSize / 2f;
            cv.drawBitmap(icon, null, new RectF(left, top, left + iconSize, top + iconSize), p);
            left += iconSize + gap;
        }
        // Each piece is drawn left-aligned and the cursor advances by its measured width, so the
        // pieces join without gaps.
        for (int i = 0; i < pieces.length; i++) {
            write(cv, p, pieces[i], left, baselineY, textSize, colors[i], bold, Paint.Align.LEFT);
            left += p.measureText(pieces[i]);
        }
    }
}
