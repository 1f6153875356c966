/*
 * Pins down the rules the widget tests depend on. These cover splitting a station line into fields
 * with the time in Madrid, keeping upcoming forecast days, and classifying and ranking forecast
 * slots. They also cover writing numbers and wind labels, and capping bitmap sizes. Each test
 * feeds hand-picked inputs and checks the exact strings or sizes returned.
 */
package es.obvavel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: reading the station line, picking forecast days and kinds, sizes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void stationLineFieldsAndMadridTime() {
        WeatherWorker.Data d = WeatherWorker.parse(ObservationWidgetTest.LINE);
        // The 11:30 reading shows as 12:30 for a December date and 13:30 for a July one, following
        // Madrid's winter and summer offsets.
        assertEquals("12:30", d.time);
        String[] read = {d.temp, d.hum, d.wind, d.rate, d.rain, d.press, d.dir, d.trend, d.max, d.min, d.gust};
        // The fields come from scattered positions in the line; wind is 9.7, not the 8.6 before
        // it, and trend is the last value, -0.4.
        String[] expected = {"12.4", "78", "9.7", "0.0", "1.8", "1017.3", "SW", "-0.4", "14.6", "5.1", "35.4"};
        for (int index = 0; index < read.length; index++) assertEquals(expected[index], read[index]);
        assertEquals("13:30", WeatherWorker.parse(ObservationWidgetTest.LINE.replace("15/12/26", "15/07/26")).time);

        // An unreadable date only blanks the time; the other fields are still read.
        WeatherWorker.Data badDate = WeatherWorker.parse(ObservationWidgetTest.LINE.replace("15/12/26", "mañana"));
        assertEquals("--:--", badDate.time);
        assertEquals("12.4", badDate.temp);

        // Dropping the last field makes the line too short, and then even temperature falls back
        // to dashes.
        String shortLine = ObservationWidgetTest.LINE.substring(0, ObservationWidgetTest.LINE.lastIndexOf(' '));
        WeatherWorker.Data empty = WeatherWorker.parse(shortLine);
        assertEquals("--:--", empty.time);
        assertEquals("--", empty.temp);
    }

    @Test
    public void upcomingKeepsTodayOnSortedAndRejectsSimulated() throws JSONException {
        // Unsorted days with a past day and a non-ISO date. Only today and the later ISO day
        // survive, in ascending order. A simulated flag or a missing days array gives nothing.
        String days = "\"days\":[{\"isoDate\":\"2026-12-17\"},{\"isoDate\":\"2026-12-14\"},{\"isoDate\":\"17/12\"},"
                + "{\"isoDate\":\"2026-12-15\"}]";
        LocalDate today = LocalDate.of(2026, 12, 15);
        List<String> kept = ForecastArtwork.upcoming(new JSONObject("{" + days + "}"), today).stream()
                .map(day -> day.optString("isoDate")).collect(Collectors.toList());
        assertEquals(List.of("2026-12-15", "2026-12-17"), kept);
        assertTrue(ForecastArtwork.upcoming(new JSONObject("{\"simulated\":true," + days + "}"), today).isEmpty());
        assertTrue(ForecastArtwork.upcoming(new JSONObject("{}"), today).isEmpty());
    }

    private static String kind(String slot) throws JSONException {
        return ForecastMediumWidget.kind(new JSONObject(slot));
    }

    @Test
    public void forecastKindsInPriorityOrder() throws JSONException {
        // Each input also meets lower-priority conditions (the freezing slot has rain and snow
        // water), so the earliest matching kind wins.
        assertEquals("freezing", kind("{\"rain\":1,\"precipitationType\":3,\"snowWater\":1}"));
        assertEquals("ice", kind("{\"rain\":1,\"precipitationType\":8}"));
        assertEquals("snow", kind("{\"rain\":1,\"snowWater\":0.5,\"convectiveRain\":1,\"cape\":500}"));
        assertEquals("storm", kind("{\"rain\":1,\"convectiveRain\":0.8,\"cape\":300}"));
        assertEquals("showers", kind("{\"rain\":1,\"convectiveRain\":0.6,\"cape\":100}"));
        // Rain per hour decides: 9 over 3 hours (3/h) is rain, 6 over 3 hours (2/h) drizzle, and 3
        // over half an hour (6/h) rain.
        assertEquals("rain", kind("{\"rain\":9,\"intervalHours\":3}"));
        assertEquals("drizzle", kind("{\"rain\":6,\"intervalHours\":3}"));
        assertEquals("rain", kind("{\"rain\":3,\"intervalHours\":0.5}"));
        assertEquals("fog", kind("{\"visibility\":500,\"cloud\":0}"));
        // Near-saturated air under low cloud is fog only with some wind; the same slot without
        // wind falls through to cloud cover.
        assertEquals("fog", kind("{\"temp\":5,\"dewpoint\":4.5,\"lowCloud\":90,\"wind\":5,\"cloud\":100}"));
        assertEquals("cloud", kind("{\"temp\":5,\"dewpoint\":4.5,\"lowCloud\":90,\"cloud\":100}"));
        // Cloud bands: 5 gives sun, 20 fair, 50 partly, 80 cloud, and a slot with no cloud key
        // also reads as cloud.
        String[] byCloud = {"sun", "fair", "partly", "cloud", "cloud"};
        String[] slots = {"{\"cloud\":5}", "{\"cloud\":20}", "{\"cloud\":50}", "{\"cloud\":80}", "{}"};
        for (int index = 0; index < slots.length; index++) assertEquals(byCloud[index], kind(slots[index]));
        assertTrue(ForecastMediumWidget.rank("freezing") > ForecastMediumWidget.rank("storm"));
        assertTrue(ForecastMediumWidget.rank("snow") > ForecastMediumWidget.rank("showers"));
        assertEquals(0, ForecastMediumWidget.rank("sun"));
    }

    @Test
    public void numbersAndWindLabels() {
        // -2.5 rounds away from zero to -3°, -0.4 loses its sign, a comma decimal is accepted, and
        // NaN or dashes give an em dash.
        assertEquals("-3°", LargeWidgetArtwork.wholeDegrees(-2.5));
        assertEquals("0°", LargeWidgetArtwork.wholeDegrees(-0.4));
        assertEquals("—", LargeWidgetArtwork.wholeDegrees(Double.NaN));
        assertEquals("13°", LargeWidgetArtwork.wholeDegrees("12,6"));
        assertEquals("—", LargeWidgetArtwork.wholeDegrees("--"));
        assertEquals("12,5", LargeWidgetArtwork.decimalComma("12.5"));
        // Input is trimmed and read case-insensitively; " wsw " maps to the label OSO.
        assertEquals("OSO", WindDirection.label(" wsw "));
    }

    @Test
    public void picturesAreBoundedBeforeTheyArePushed() {
        Bitmap square = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Bitmap bounded = WeatherWidget.bounded(square);
        // The 480 square is scaled to 438 a side, keeping its shape, while the 300 square is under
        // the cap and returned as the same object.
        assertEquals(438, bounded.getWidth());
        assertEquals(438, bounded.getHeight());
        Bitmap small = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        assertSame(small, WeatherWidget.bounded(small));

        DisplayMetrics screen = Home.app().getResources().getDisplayMetrics();
        Bitmap large = WeatherWidget.screenBounded(Home.app(), Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888));
        assertTrue((long) large.getWidth() * large.getHeight() <= (long) screen.widthPixels * screen.heightPixels);
        assertEquals(large.getWidth(), large.getHeight());
    }
}
