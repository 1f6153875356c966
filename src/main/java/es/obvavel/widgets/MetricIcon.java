/*
 * Draws one of two 32×32 white glyphs that MediumWidgetArtwork places before its text lines: a
 * filled drop when rain is true, otherwise a thermometer outline. A new bitmap is allocated on
 * every call.
 */
package es.obvavel.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

final class MetricIcon {
    static Bitmap draw(boolean rain) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        if (rain) {
            Path drop = new Path();
            // The drop starts at the tip (16, 2) and bulges out to x = 5 and x = 27 at y = 23. Its
            // bottom curve dips to about y = 32 before closing back at the tip.
            drop.moveTo(16f, 2f); drop.cubicTo(12f, 10f, 5f, 17f, 5f, 23f);
            drop.cubicTo(5f, 35f, 27f, 35f, 27f, 23f); drop.cubicTo(27f, 17f, 20f, 10f, 16f, 2f);
            drop.close(); canvas.drawPath(drop, paint);
        } else {
            // A stroked tube from x = 12 to 20 sits above a stroked bulb at (16, 24). The filled
            // stem and inner dot are drawn after the switch to fill style.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f);
            canvas.drawRoundRect(new RectF(12f, 2f, 20f, 24f), 4f, 4f, paint);
            canvas.drawCircle(16f, 24f, 6f, paint); paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(15f, 11f, 17f, 25f, paint); canvas.drawCircle(16f, 24f, 3f, paint);
        }
        return bitmap;
    }

}
