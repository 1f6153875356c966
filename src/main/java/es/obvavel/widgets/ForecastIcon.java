/*
 * Draws weather pictograms with Canvas primitives in a 96-unit coordinate space. drawKind paints a
 * named kind onto a caller's canvas at a given position and size, layering an optional sun, a
 * cloud and precipitation marks in a kind-specific colour. draw(String) instead builds a
 * standalone 96×96 white icon by matching English and Spanish keywords in free text.
 */
package es.obvavel.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Locale;

final class ForecastIcon {
    /**
     * Translates and scales so all geometry is in 0–96 units, and every exit path must restore
     * that saved state. "sun" returns early with only the sun. An unknown kind falls to the empty
     * default and shows just the cloud.
     */
    static void drawKind(Canvas canvas, String kind, float left, float top, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(size / 96f, size / 96f);
        if (kind.equals("sun")) {
            sun(canvas, paint, 48, 48, 21);
            canvas.restore();
            return;
        }
        // "fair", "partly" and "showers" draw a smaller sun at the top right first, so the
        // shrunken cloud covers part of it; "fair" gets the bigger sun and a narrower cloud.
        boolean sunVisible = kind.equals("fair") || kind.equals("partly") || kind.equals("showers");
        if (sunVisible) sun(canvas, paint, 62, 32, kind.equals("fair") ? 22 : 17);
        // sun leaves its yellow colour on the paint, so white must be set before the cloud is
        // drawn.
        paint.setColor(0xffffffff);
        if (sunVisible) {
            canvas.save();
            // The nested save keeps the cloud's shrink from affecting the precipitation
            // coordinates drawn afterwards.
            canvas.translate(1, 17);
            canvas.scale(kind.equals("fair") ? 0.68f : 0.79f, 0.79f);
            cloud(canvas, paint);
            canvas.restore();
        } else cloud(canvas, paint);
        // Blue and this stroke width are shared by the precipitation cases; storm switches to
        // white for the bolt and fog to grey.
        paint.setColor(0xff48cbf5);
        paint.setStrokeWidth(3.5f);
        switch (kind) {
            case "drizzle" -> {
                drop(canvas, paint, 34, 72, 6);
                drop(canvas, paint, 62, 75, 6);
            }
            case "rain", "showers" -> {
                // Four drops sit at x 22, 37, 52 and 67, alternating between y 70 and 79.
                for (int index = 0; index < 4; index++) drop(canvas, paint, 22 + index * 15, 70 + (index % 2) * 9, 10);
            }
            case "storm" -> {
                drop(canvas, paint, 24, 72, 10);
                drop(canvas, paint, 73, 72, 10);
                paint.setColor(0xffffffff);
                Path bolt = new Path();
                bolt.moveTo(47, 65);
                bolt.lineTo(60, 65);
                bolt.lineTo(51, 76);
                bolt.lineTo(60, 76);
                bolt.lineTo(40, 94);
                bolt.lineTo(46, 80);
                bolt.lineTo(37, 80);
                bolt.close();
                canvas.drawPath(bolt, paint);
            }
            case "snow" -> {
                flake(canvas, paint, 29, 77);
                flake(canvas, paint, 49, 85);
                flake(canvas, paint, 69, 77);
            }
            case "sleet" -> {
                drop(canvas, paint, 27, 70, 8);
                flake(canvas, paint, 49, 82);
                drop(canvas, paint, 70, 73, 8);
            }
            case "freezing" -> {
                drop(canvas, paint, 27, 69, 8);
                drop(canvas, paint, 48, 69, 8);
                drop(canvas, paint, 69, 69, 8);
                canvas.drawLine(22, 86, 74, 86, paint);
            }
            case "ice" -> {
                canvas.drawCircle(28, 75, 3.5f, paint);
                canvas.drawCircle(48, 84, 3.5f, paint);
                canvas.drawCircle(68, 75, 3.5f, paint);
            }
            case "fog" -> {
                paint.setColor(0xffbfc4cc);
                canvas.drawLine(23,72,72,72,paint);
                canvas.drawLine(33,81,64,81,paint);
                canvas.drawLine(41,90,57,90,paint);
            }
            default -> {
            }
        }
        canvas.restore();
    }
    /**
     * Sets its own colour and stroke width. Eight rays at 45° steps run from radius + 5 to radius
     * + 10 outside the filled disc.
     */
    private static void sun(Canvas canvas, Paint paint, float cx, float cy, float radius) {
        paint.setColor(0xffffcf24); paint.setStrokeWidth(4); canvas.drawCircle(cx, cy, radius, paint);
        for (int ray = 0; ray < 8; ray++) { canvas.save(); canvas.rotate(ray * 45, cx, cy); canvas.drawLine(cx, cy - radius - 5, cx, cy - radius - 10, paint); canvas.restore(); }
    }
    private static void cloud(Canvas canvas, Paint paint) {
        canvas.drawRoundRect(10, 35, 87, 64, 15, 15, paint); canvas.drawCircle(40, 36, 21, paint); canvas.drawCircle(66, 43, 16, paint);
    }
    /**
     * A slanted streak that moves 0.58 × len left while dropping len.
     */
    private static void drop(Canvas canvas, Paint paint, float x, float y, float len) { canvas.drawLine(x, y, x - len * .58f, y + len, paint); }
    /**
     * Three 9-unit strokes rotated 60° apart about the center form a six-armed star.
     */
    private static void flake(Canvas canvas, Paint paint, float cx, float cy) {
        for (int arm=0; arm<3; arm++){canvas.save();canvas.rotate(arm*60,cx,cy);canvas.drawLine(cx,cy-4.5f,cx,cy+4.5f,paint);canvas.restore();}
    }

    /**
     * Lowercases with the root locale and matches with (?s) so descriptions with line breaks still
     * match. clear without partly draws only the sun, partly draws sun and cloud, and neither
     * draws only the cloud. Only one overlay is drawn: storm beats rain or snow, which beat fog.
     * Snow, including sleet, draws crosses at x 29, 49 and 69; rain draws slashes there.
     */
    static Bitmap draw(String description) {
        String text = description.toLowerCase(Locale.ROOT);
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        boolean rain = text.matches("(?s).*(rain|shower|lluvia|chubasco|precipit).*");
        boolean storm = text.matches("(?s).*(storm|thunder|tormenta).*");
        boolean snow = text.matches("(?s).*(snow|nieve|sleet).*");
        boolean partly = text.matches("(?s).*(partly|parcial).*");
        boolean clear = text.matches("(?s).*(sunny|clear|soleado|despejado).*");
        if (partly || clear) {
            canvas.drawCircle(33,30,15,paint); paint.setStrokeWidth(4);
            for(int i=0;i<8;i++){double a=i*Math.PI/4;canvas.drawLine(33+(float)Math.cos(a)*21,30+(float)Math.sin(a)*21,33+(float)Math.cos(a)*27,30+(float)Math.sin(a)*27,paint);}
        }
        if (!clear || partly) {
            canvas.drawCircle(28,52,17,paint); canvas.drawCircle(46,40,23,paint); canvas.drawCircle(69,53,17,paint);
            canvas.drawRoundRect(new RectF(19,47,80,70),12,12,paint);
        }
        if (storm) {
            Path bolt = new Path(); bolt.moveTo(49,64); bolt.lineTo(35,82); bolt.lineTo(47,82); bolt.lineTo(42,95); bolt.lineTo(63,74); bolt.lineTo(50,74); bolt.close();
            canvas.drawPath(bolt,paint);
        } else if (rain || snow) {
            paint.setStrokeWidth(4);
            for(int x=29;x<=69;x+=20){
                if(snow){canvas.drawLine(x-4,80,x+4,88,paint);canvas.drawLine(x+4,80,x-4,88,paint);} else canvas.drawLine(x,79,x-4,90,paint);
            }
        } else if (text.matches("(?s).*(fog|niebla).*")) {
            paint.setStrokeWidth(4); canvas.drawLine(25,78,72,78,paint); canvas.drawLine(34,87,63,87,paint);
        }
        return bitmap;
    }
}
