/*
 * Draws a wind speed and compass direction as one centered line, followed by an arrow rotated to
 * that direction. label shows west as "O"; drawLine maps it back to find one of 16 compass points,
 * shrinks the text to fit a width, then draws the arrow in a rotated canvas.
 */
package es.obvavel.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class WindDirection {

    /**
     * The order sets the angle: index times 22.5 degrees, clockwise from north.
     */
    private static final List<String> POINTS = Arrays.asList(
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW");

    /**
     * E.g. " wsw " becomes "OSO".
     */
    static String label(String direction) {
        return direction.trim().toUpperCase(Locale.ROOT).replace('W', 'O');
    }

    static void drawLine(Canvas canvas, Paint textPaint, String text, String direction,
                         float centerX, float baseline, float textSize, float maxWidth,
                         int color, boolean bold) {
        // Turns "O" back into "W" for the lookup; an empty or unknown direction gives -1, which
        // reserves no space and draws no arrow.
        int index = POINTS.indexOf(label(direction).replace('O', 'W'));
        LargeWidgetArtwork.writeStyle(textPaint, textSize, color, bold, Paint.Align.LEFT);
        float glyph = index >= 0 ? textSize * 1.2f : 0f;
        float width = textPaint.measureText(text);
        // Only shrinks, never enlarges: a 200-wide text plus a 24-wide glyph with maxWidth 168
        // scales the size by 0.75.
        textSize *= Math.min(1f, maxWidth / Math.max(1f, width + glyph));
        textPaint.setTextSize(textSize);
        width = textPaint.measureText(text);
        // The glyph width depends on the text size, so both are measured again after resizing.
        glyph = index >= 0 ? textSize * 1.2f : 0f;
        float start = centerX - (width + glyph) / 2f;
        canvas.drawText(text, start, baseline, textPaint);
        if (index < 0) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float centerGlyph = start + width + textSize * .7f;
        // Vertical center of the text, halfway between ascent and descent.
        float middle = baseline + (metrics.ascent + metrics.descent) / 2f;
        float arrow = textSize * .34f;
        textPaint.setStrokeWidth(textSize * .09f);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.save();
        // The arrow is drawn pointing up, so adding 180 degrees points it away from the reported
        // direction; "N" (index 0) turns 180 degrees and points down.
        canvas.rotate(index * 22.5f + 180f, centerGlyph, middle);
        // Shaft through the center, then two head strokes at its upper end.
        canvas.drawLine(centerGlyph, middle + arrow,
                centerGlyph, middle - arrow, textPaint);
        canvas.drawLine(centerGlyph, middle - arrow,
                centerGlyph - arrow * .52f, middle - arrow * .38f, textPaint);
        canvas.drawLine(centerGlyph, middle - arrow,
                centerGlyph + arrow * .52f, middle - arrow * .38f, textPaint);
        canvas.restore();
    }

    /**
     * Builds "<speed> km/h", passing the speed through decimalComma, appends the direction label
     * when it isn't empty, and draws it in the wind color.
     */
    static void observation(Canvas canvas, Paint textPaint, WeatherWorker.Data data,
                            float centerX, float baseline, float textSize, float maxWidth,
                            boolean bold) {
        String wind = LargeWidgetArtwork.decimalComma(data.wind) + " km/h";
        String direction = label(data.dir);
        if (!direction.isEmpty()) {
            wind += " " + direction;
        }
        drawLine(canvas, textPaint, wind, direction, centerX, baseline,
                textSize, maxWidth, LargeWidgetArtwork.WIND, bold);
    }
}
