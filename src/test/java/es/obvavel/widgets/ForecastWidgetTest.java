/*
 * Checks that each forecast size shows exactly the bitmap ForecastArtwork draws for the stored
 * forecast, and the unavailable picture when nothing is stored or every stored day is past.
 * Expected pictures are drawn directly with the same fetch time and Madrid date and then bounded,
 * and sameAs compares them pixel by pixel with what was pushed to the placed widget.
 */
package es.obvavel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the three forecast sizes draw the stored forecast, or say it is unavailable. */
@RunWith(RobolectricTestRunner.class)
public class ForecastWidgetTest {
    /**
     * Taken in Europe/Madrid, so forecastFrom(TODAY) starts on the Madrid calendar day even when
     * the machine's zone is on another date.
     */
    static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Madrid"));

    /**
     * Six consecutive days from first; day n has max 10+n and min n, so the first day reads 10/0
     * and the last 15/5, and all share the same rain, wind and gust fields.
     */
    static String forecastFrom(LocalDate first) {
        StringBuilder days = new StringBuilder();
        for (int day = 0; day < 6; day++) {
            days.append(day == 0 ? "" : ",").append("{\"isoDate\":\"").append(first.plusDays(day))
                    .append("\",\"kind\":\"rain\",\"max\":").append(10 + day).append(",\"min\":").append(day)
                    .append(",\"wind\":[10,20],\"total\":4.5,\"direction\":\"SW\",\"gustMax\":40}");
        }
        return "{\"run\":\"2026-12-15T00:00:00Z\",\"days\":[" + days + "]}";
    }

    private static void store(String json) {
        Home.app().getSharedPreferences("forecast", Context.MODE_PRIVATE).edit()
                .putString("json", json).putLong("fetched", 1_765_800_000_000L).commit();
    }

    private static Bitmap shown(ForecastArtwork.Size size, String json) {
        Bitmap drawn = ForecastArtwork.draw(json, 1_765_800_000_000L, TODAY, size, false);
        return size == ForecastArtwork.Size.SMALL ? WeatherWidget.bounded(drawn) : WeatherWidget.screenBounded(Home.app(), drawn);
    }

    @Test
    public void threeSizesDrawTheStoredForecast() {
        String json = forecastFrom(TODAY);
        store(json);
        Class<?>[] providers = {ForecastSmallWidget.class, ForecastMediumWidget.class, ForecastLargeWidget.class};
        // Providers and sizes are paired by index, so Size.values() must list small, medium and
        // large in that order.
        ForecastArtwork.Size[] sizes = ForecastArtwork.Size.values();
        for (int index = 0; index < providers.length; index++) {
            int id = Home.place(providers[index]);
            assertEquals(View.GONE, Home.view(id).findViewById(R.id.widget_loading).getVisibility());
            Bitmap picture = Home.picture(id, R.id.forecast_artwork);
            assertTrue(shown(sizes[index], json).sameAs(picture));
            // The empty-string drawing is the unavailable picture, so this shows the real forecast
            // was drawn.
            assertFalse(shown(sizes[index], "").sameAs(picture));
        }
    }

    @Test
    public void missingOrStaleForecastIsUnavailable() {
        int id = Home.place(ForecastMediumWidget.class);
        Bitmap unavailable = shown(ForecastArtwork.Size.MEDIUM, "");
        assertTrue(unavailable.sameAs(Home.picture(id, R.id.forecast_artwork)));

        // Days run from seven to two days ago, so none is upcoming and the re-render still shows
        // the unavailable picture.
        store(forecastFrom(TODAY.minusDays(7)));
        ForecastMediumWidget.render(Home.app());
        assertTrue(unavailable.sameAs(Home.picture(id, R.id.forecast_artwork)));
    }
}
