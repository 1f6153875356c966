/*
 * Runs the real refresh job against a StationStub server that serves a temporary copy of
 * stubs/data. It then checks what landed in preferences and the cache, and that the placed widgets
 * were redrawn from it. The server lives for the whole class, but the samples are copied in again
 * before each test, so files one test deletes or rewrites are restored for the next. The second
 * test makes every fetch fail or turn stale and checks the earlier data survives.
 */
package es.obvavel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationStub;

/** Job 5: the refresh job fetches from the stand-in, stores each answer and redraws the widgets. */
@RunWith(RobolectricTestRunner.class)
public class StationJobTest {
    private static final Path SAMPLE = Paths.get("stubs", "data");
    private static final String STATION = "weather-station.example";
    private static Path served;
    private static StationStub stub;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // A temporary folder is served so tests can delete or overwrite files without touching the
        // samples in stubs/data.
        served = Files.createTempDirectory("station-data");
        stub = new StationStub(served, 0);
        stub.useFromThisJvm();
    }

    @AfterClass
    public static void stopStandIn() throws IOException {
        stub.close();
    }

    @Before
    public void serveSample() throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(SAMPLE)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            // Each host's folder under stubs/data keeps its relative layout under served.
            Path target = served.resolve(SAMPLE.relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the untouched sample folder, so expected values ignore edits made to served files.
     */
    private static String sample(String host, String path) throws IOException {
        return new String(Files.readAllBytes(SAMPLE.resolve(host).resolve(path)), StandardCharsets.UTF_8);
    }

    private static SharedPreferences prefs(String name) {
        return Home.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void jobStoresEachFetchAndRedraws() throws Exception {
        int small = Home.place(WeatherWidget.class);
        int medium = Home.place(MediumWidget.class);
        int forecast = Home.place(ForecastMediumWidget.class);
        Home.runJob();

        String line = sample(STATION, "realtime.txt");
        assertEquals(line, prefs("weather").getString("last", ""));
        assertEquals("Parcialmente nuboso con chubascos", prefs("weather").getString("forecast", ""));
        assertTrue(new File(Home.app().getCacheDir(), "widget-webcam.jpg").isFile());
        String json = sample("forecast.example", "prevision-ecmwf.json");
        assertEquals(json, prefs("forecast").getString("json", ""));

        WeatherWorker.Data data = WeatherWorker.parse(line);
        data.forecast = "Parcialmente nuboso con chubascos";
        assertTrue(WeatherWidget.bounded(SmallWidgetArtwork.draw(data, false))
                .sameAs(Home.picture(small, R.id.small_artwork)));
        // The expected photo is the sample webcam JPEG decoded at half size (inSampleSize 2),
        // which the medium picture must match exactly.
        byte[] jpeg = Files.readAllBytes(SAMPLE.resolve("webcam.weather-station.example/image/station"));
        BitmapFactory.Options half = new BitmapFactory.Options();
        half.inSampleSize = 2;
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, half);
        assertTrue(WeatherWidget.screenBounded(Home.app(), MediumWidgetArtwork.draw(data, photo, false))
                .sameAs(Home.picture(medium, R.id.medium_artwork)));
        // Uses the fetch time the job stored, so the expected drawing matches whatever time it
        // recorded.
        Bitmap drawn = ForecastArtwork.draw(json, prefs("forecast").getLong("fetched", 0),
                ForecastWidgetTest.TODAY, ForecastArtwork.Size.MEDIUM, false);
        assertTrue(WeatherWidget.screenBounded(Home.app(), drawn)
                .sameAs(Home.picture(forecast, R.id.forecast_artwork)));
    }

    @Test
    public void failedFetchesKeepTheLastStoredData() throws Exception {
        String previousJson = ForecastWidgetTest.forecastFrom(ForecastWidgetTest.TODAY);
        prefs("weather").edit().putString("last", ObservationWidgetTest.LINE).commit();
        prefs("forecast").edit().putString("json", previousJson).commit();
        Home.place(WeatherWidget.class);
        Home.place(ForecastLargeWidget.class);
        // With the realtime file gone and a forecast whose days are all long past, neither fetch
        // gives usable data, so the earlier line and JSON must remain.
        Files.delete(served.resolve(STATION).resolve("realtime.txt"));
        Files.write(served.resolve("forecast.example/prevision-ecmwf.json"),
                ForecastWidgetTest.forecastFrom(LocalDate.of(2020, 1, 1)).getBytes(StandardCharsets.UTF_8));
        Home.runJob();
        assertEquals(ObservationWidgetTest.LINE, prefs("weather").getString("last", ""));
        assertEquals(previousJson, prefs("forecast").getString("json", ""));

        // Four fields are too few to parse, so this line is not stored and the earlier one stays.
        Files.write(served.resolve(STATION).resolve("realtime.txt"),
                "15/12/26 12:00:00 13.0 70".getBytes(StandardCharsets.UTF_8));
        // Queues a new job for runJob to find, since the last run cancelled its own.
        Scheduler.refresh(Home.app());
        Home.runJob();
        assertEquals(ObservationWidgetTest.LINE, prefs("weather").getString("last", ""));
    }
}
