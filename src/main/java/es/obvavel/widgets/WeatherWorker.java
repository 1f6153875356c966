/*
 * Downloads the station's realtime text line, its forecast XML and, when needed, the webcam image
 * in parallel, then redraws the small, medium and large widgets with the result. update drives the
 * flow: it returns early when no widgets exist, fetches everything under one shared timeout, and
 * parses the text line into a Data. When a download or parse fails it falls back to the last good
 * line and forecast kept in SharedPreferences, and to the cached webcam JPEG. download caps
 * response size, parse maps space-separated fields by 1-based position, and framePhoto rounds and
 * outlines a bitmap.
 */
package es.obvavel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WeatherWorker {

    /**
     * Milliseconds, applied separately to connecting and to each read; FETCH_TIMEOUT is seconds
     * for the whole batch in update.
     */
    private static final int IO_TIMEOUT = 9_000;

    private static final long FETCH_TIMEOUT = 12L;

    /**
     * update appends the current time in milliseconds, so every request URL differs.
     */
    private static final String REALTIME_URL = "https://weather-station.example/realtime.txt?t=";

    private static final String FORECAST_URL = "https://weather-station.example/realtime.xml";

    /**
     * 8 MiB; checked before each chunk is written, so the buffer never grows past it.
     */
    private static final int DOWNLOAD_LIMIT = 8 * 1024 * 1024;

    private static final String PHOTO_URL = "https://webcam.weather-station.example/image/station";

    private static final String PREF_DATA = "last";

    private static final String PREF_FORECAST = "forecast";

    /**
     * Captures the text after the first '>' following "forecast_text" up to the next '<'; update
     * uses only the first match.
     */
    private static final Pattern FORECAST_TAG =
            Pattern.compile("forecast_text[^>]*>([^<]*)");

    /**
     * Returns the whole body or throws on connect, read or timeout failure, or when the body would
     * pass DOWNLOAD_LIMIT; the connection is disconnected in every case.
     */
    static byte[] download(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(IO_TIMEOUT);
        c.setReadTimeout(IO_TIMEOUT);
        c.setUseCaches(false);
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                // Example: with 8,388,000 bytes stored and 8,192 more read, the total passes
                // 8,388,608 and the download fails.
                if (out.size() + n > DOWNLOAD_LIMIT) {
                    throw new IOException("Response exceeds download limit");
                }
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * The defaults are what the widgets show for missing values; a time of "--:--" is what update
     * treats as a failed parse.
     */
    static class Data {
        String temp = "--", max = "--", min = "--", rain = "--", hum = "--", wind = "--";
        String dir = "", time = "--:--", gust = "--", rate = "--";
        String press = "--", trend = "--", forecast = "";
    }

    /**
     * i is 1-based, so i=38 needs at least 38 entries; a shorter array yields "--".
     */
    static String val(String[] p, int i) {
        return p.length >= i ? p[i - 1] : "--";
    }

    static Data parse(String line) {
        Data d = new Data();
        // An empty or blank line becomes one empty field and so returns the defaults.
        String[] p = line.trim().split(" +");
        // Fewer than 38 fields leaves everything at its default, including the time, so update
        // rejects the line.
        if (p.length < 38) {
            return d;
        }
        d.temp   = val(p, 3);
        d.gust   = val(p, 33);
        d.rate   = val(p, 9);
        d.press  = val(p, 11);
        d.trend  = val(p, 19);
        d.hum    = val(p, 4);
        d.wind   = val(p, 6);
        d.rain   = val(p, 10);
        d.dir    = val(p, 12);
        d.max    = val(p, 27);
        d.min    = val(p, 29);
        // Fields 1 and 2 are a UTC date and time shown as local Madrid time; 10:30:00 UTC becomes
        // 12:30 while Madrid is on UTC+2. On any parse error the time stays "--:--".
        try {
            SimpleDateFormat in = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date t = in.parse(val(p, 1) + " " + val(p, 2));

            SimpleDateFormat out = new SimpleDateFormat("HH:mm", Locale.US);
            out.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
            d.time = out.format(t);
        } catch (Exception ignored) {
        }
        return d;
    }

    /**
     * Returns a same-sized copy with corners rounded at 7.5% of the shorter side and a white
     * border; a 640x480 photo gets radius 36, stroke 1.92 and inset 0.96, keeping the stroke fully
     * inside the bitmap. Null in gives null out.
     */
    static Bitmap framePhoto(Bitmap photo) {
        if (photo == null) {
            return null;
        }
        int width = photo.getWidth();
        int height = photo.getHeight();
        Bitmap framed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(framed);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float smaller = Math.min(width, height);
        float radius = smaller * 0.075f;
        // The shader fills the rounded shape with the photo's pixels and leaves the cut-off
        // corners transparent.
        paint.setShader(new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // Clearing the shader makes the border plain white instead of photo pixels.
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        float stroke = Math.max(1f, width * 0.003f);
        float inset = stroke / 2f;
        paint.setStrokeWidth(stroke);
        canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset),
                radius - inset, radius - inset, paint);
        return framed;
    }

    /**
     * Gives null when the cache file is absent or can't be decoded.
     */
    static Bitmap cachedPhoto(Context ctx) {
        File f = new File(ctx.getCacheDir(), "widget-webcam.jpg");
        return BitmapFactory.decodeFile(f.getPath());
    }

    /**
     * Logs and turns any failure into null, so a failed fetch completes its Future normally.
     */
    private static byte[] fetch(String url) {
        try {
            return download(url);
        } catch (Exception e) {
            Log.w("MeteoWidget", "No se pudo descargar " + url, e);
            return null;
        }
    }

    /**
     * AtomicFile replaces the cache only after a complete write; on an IOException the partial
     * file is discarded and the old one kept, with no error reported.
     */
    private static void savePhoto(Context ctx, Bitmap photo) {
        AtomicFile file = new AtomicFile(new File(ctx.getCacheDir(), "widget-webcam.jpg"));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            if (!photo.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                throw new IOException("No se pudo guardar la webcam");
            }
            file.finishWrite(output);
        } catch (IOException e) {
            if (output != null) {
                file.failWrite(output);
            }
        }
    }

    /**
     * Throws InterruptedException only if the thread is interrupted while waiting on the fetches.
     */
    static void update(Context ctx) throws InterruptedException {
        if (!Scheduler.hasWidgets(ctx)) {
            return;
        }
        // Runs before the count check, so it runs even when none of the three widget types below
        // exist.
        ForecastMediumWidget.update(ctx);
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        int total = manager.getAppWidgetIds(new ComponentName(ctx, WeatherWidget.class)).length
                + manager.getAppWidgetIds(new ComponentName(ctx, MediumWidget.class)).length
                + manager.getAppWidgetIds(new ComponentName(ctx, LargeWidget.class)).length;
        if (total == 0) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("weather", Context.MODE_PRIVATE);
        // The webcam is fetched only for medium or large widgets; the pool has one thread per
        // task.
        boolean wantsWebcam = manager.getAppWidgetIds(
                new ComponentName(ctx, MediumWidget.class)).length > 0
                || manager.getAppWidgetIds(
                new ComponentName(ctx, LargeWidget.class)).length > 0;
        ExecutorService pool = Executors.newFixedThreadPool(wantsWebcam ? 3 : 2);
        try {
            List<Callable<byte[]>> tasks = new ArrayList<>();
            tasks.add(() -> fetch(REALTIME_URL + System.currentTimeMillis()));
            tasks.add(() -> fetch(FORECAST_URL));
            if (wantsWebcam) {
                tasks.add(() -> fetch(PHOTO_URL));
            }
            // Waits until every task ends or 12 seconds pass; unfinished tasks are cancelled, and
            // result then gives null for them.
            List<Future<byte[]>> completed =
                    pool.invokeAll(tasks, FETCH_TIMEOUT, TimeUnit.SECONDS);
            // Starts from the last accepted line; with none stored, the empty string gives all
            // defaults.
            Data data = parse(prefs.getString(PREF_DATA, ""));

            byte[] liveData = result(completed.get(0));
            if (liveData != null) {
                String line = new String(liveData, StandardCharsets.UTF_8);
                Data fresh = parse(line);
                // Only a line with at least 38 fields and a valid timestamp replaces and is
                // stored; otherwise the stored data stays on screen.
                if (!"--:--".equals(fresh.time)) {
                    data = fresh;
                    prefs.edit().putString(PREF_DATA, line).apply();
                }
            }
            // The stored forecast is used unless the new XML holds a match.
            data.forecast = prefs.getString(PREF_FORECAST, "");
            byte[] forecastXml = result(completed.get(1));
            if (forecastXml != null) {
                Matcher m = FORECAST_TAG.matcher(
                        new String(forecastXml, Charset.forName("ISO-8859-15")));
                if (m.find()) {
                    data.forecast = m.group(1);
                    prefs.edit().putString(PREF_FORECAST, data.forecast).apply();
                }
            }
            Bitmap photo = null;
            if (wantsWebcam) {
                byte[] imgData = result(completed.get(2));
                if (imgData != null) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // Halves each dimension, so a 1280x960 image decodes to 640x480; the cache
                    // holds this reduced copy.
                    o.inSampleSize = 2;
                    photo = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, o);
                    if (photo != null) {
                        savePhoto(ctx, photo);
                    }
                }
                // Also covers a failed download and bytes that don't decode.
                if (photo == null) {
                    photo = cachedPhoto(ctx);
                }
            }
            // The small layout never gets a photo.
            WeatherWidget.render(ctx, WeatherWidget.class, R.layout.widget_small, data, null);
            WeatherWidget.render(ctx, MediumWidget.class, R.layout.widget_medium, data, photo);
            WeatherWidget.render(ctx, LargeWidget.class, R.layout.widget_large, data, photo);
        } finally {
            // Interrupts any fetch still running after the timeout or an exception.
            pool.shutdownNow();
        }
    }

    /**
     * Turns a failed or cancelled fetch into null, the same value fetch gives on error.
     */
    private static byte[] result(Future<byte[]> future) throws InterruptedException {
        try {
            return future.get();
        } catch (ExecutionException | CancellationException e) {
            return null;
        }
    }
}
