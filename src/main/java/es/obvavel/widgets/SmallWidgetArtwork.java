/*
 * Paints the small widget's 480×480 image: a background, the forecast icon beside the temperature,
 * the title and update time, then three centred rows for min/max temperatures, rain and humidity,
 * and wind, using drawing helpers from LargeWidgetArtwork, ForecastIcon and WindDirection.
 */
package es.obvavel.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

final class SmallWidgetArtwork {
    static Bitmap draw(WeatherWorker.Data d, boolean dark) {
        int side = 480;
        Bitmap image = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(image);
        // Scaling by 1.1 around the centre enlarges every later drawing; anything more than about
        // 218 px from the centre falls outside the bitmap.
        c.scale(1.1f, 1.1f, side / 2f, side / 2f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Night mode uses black, otherwise a dark blue.
        c.drawColor(dark ? Color.BLACK : Color.rgb(28, 59, 83));
        LargeWidgetArtwork.centeredIconText(c, p, ForecastIcon.draw(d.forecast), LargeWidgetArtwork.decimalComma(d.temp) + "°", side / 2f, 150, 103, 86, 8, true);
        LargeWidgetArtwork.write(c, p, "Meteoreocín", side / 2f, 222, 32, Color.WHITE, true, Paint.Align.CENTER);
        LargeWidgetArtwork.write(c, p, "Act. " + d.time, side / 2f, 255, 25, dark ? Color.WHITE : Color.rgb(191, 196, 204), false, Paint.Align.CENTER);
        // Rows sit at y 318, 362 and 406, before scaling.
        int top = 318;
        int lineHeight = 44;
        LargeWidgetArtwork.temperatures(c, p, d, side / 2f, top, 34, Paint.Align.CENTER);
        LargeWidgetArtwork.coloredLine(c, p, null, new String[]{LargeWidgetArtwork.decimalComma(d.rain) + " mm", "  " + d.hum + "%"}, new int[]{LargeWidgetArtwork.blueColor(dark), LargeWidgetArtwork.HUMIDITY}, side / 2f, top + lineHeight, 34, 0, 0, false, Paint.Align.CENTER);
        WindDirection.observation(c, p, d, side / 2f, top + 2 * lineHeight, 34, 390, false);
        return image;
    }
}
