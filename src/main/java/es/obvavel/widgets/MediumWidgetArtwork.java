/*
 * Draws the medium current-conditions widget as a 960×450 bitmap using LargeWidgetArtwork's
 * helpers. The left column is centred at x = 190. It stacks the forecast icon beside the
 * temperature, then the title and update time, a max/min line with the thermometer icon, a rain
 * and humidity line with the drop icon, and the wind line. The right side holds the optional photo
 * with rounded corners.
 */
package es.obvavel.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class MediumWidgetArtwork {
    static Bitmap draw(WeatherWorker.Data data, Bitmap photo, boolean dark) {
        Bitmap img = Bitmap.createBitmap(960, 450, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(img);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        cv.drawColor(dark ? Color.BLACK : Color.rgb(0x1C, 0x3B, 0x53));

        // The 83-pixel icon, 6-pixel gap and 81-pixel temperature text are centred together on x =
        // 190, with the text baseline at 111.
        LargeWidgetArtwork.centeredIconText(cv, p, ForecastIcon.draw(data.forecast),
                LargeWidgetArtwork.decimalComma(data.temp) + "°", 190f, 111f, 81f, 83f, 6f, true);
        LargeWidgetArtwork.write(cv, p, "Meteoreocín", 190f, 170f, 33f, Color.WHITE, true, Paint.Align.CENTER);
        LargeWidgetArtwork.write(cv, p, "Act. " + data.time, 190f, 207f, 26f, dark ? Color.WHITE : 0xFFBFC4CC, false, Paint.Align.CENTER);

        LargeWidgetArtwork.coloredLine(cv, p, MetricIcon.draw(false), new String[] {
                LargeWidgetArtwork.wholeDegrees(data.max), "  ", LargeWidgetArtwork.wholeDegrees(data.min) }, new int[] { LargeWidgetArtwork.maxColor(dark), Color.WHITE, LargeWidgetArtwork.blueColor(dark) },
                190f, 270f, 31f, 25f, 5f, true, Paint.Align.CENTER);
        LargeWidgetArtwork.coloredLine(cv, p, MetricIcon.draw(true), new String[] {
                LargeWidgetArtwork.decimalComma(data.rain) + " mm", "  " + data.hum + "%" },
                new int[] { LargeWidgetArtwork.blueColor(dark), LargeWidgetArtwork.HUMIDITY }, 190f, 315f, 31f, 26f, 5f, false, Paint.Align.CENTER);
        WindDirection.observation(cv, p, data, 190f, 361f, 30f, 330f, false);

        if (photo != null) {
            // The photo fits a 540×320 box whose left edge is 390 and top is 40, keeping its
            // aspect ratio. For example, 1280×720 gives s ≈ 0.422, a size of 540×303.75, and a top
            // of about 48.1.
            float s = Math.min(540f / photo.getWidth(), 320f / photo.getHeight());
            float w = photo.getWidth() * s, h = photo.getHeight() * s;
            float left = 390f + (540f - w) / 2f, top = 40f + (320f - h) / 2f;
            RectF dst = new RectF(left, top, left + w, top + h);
            Path clip = new Path(); clip.addRoundRect(dst, 18f, 18f, Path.Direction.CW);
            // The clip is limited to the photo by save and restore. The stroke then outlines the
            // same rounded rectangle, and the Paint is reset to fill.
            cv.save(); cv.clipPath(clip); cv.drawBitmap(photo, null, dst, p); cv.restore();
            p.setColor(Color.WHITE); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.6f);
            cv.drawRoundRect(dst, 18f, 18f, p); p.setStyle(Paint.Style.FILL);
        }
        return img;
    }

}
