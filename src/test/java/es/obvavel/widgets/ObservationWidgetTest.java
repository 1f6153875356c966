/*
 * Before each test it stores a station line and forecast text in the weather preferences and
 * writes a flat blue JPEG as the cached webcam photo. The same line is parsed to draw the expected
 * picture. Each test places one observation widget and checks that loading is hidden, the four
 * controls have click handlers and the pushed bitmap matches. It then removes and re-places the
 * same id.
 */
package es.obvavel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-3: the observation widgets draw the cached station line (and photo) and forget removed ids. */
@RunWith(RobolectricTestRunner.class)
public class ObservationWidgetTest {
    /**
     * Space-separated station reading, also parsed in RulesTest, where it yields temperature 12.4,
     * humidity 78, pressure 1017.3 and the 11:30 reading shown as 12:30.
     */
    static final String LINE = "15/12/26 11:30:00 12.4 78 8.6 9.7 12.2 225 0.0 1.8 1017.3 SW 2 km/h C hPa mm 45.3 -0.4"
            + " 32.6 612.4 0.0 19.8 48 12.4 +0.3 14.6 13:45 5.1 07:10 22.5 12:05 35.4 12:10 1019.2 09:00 1015.8 03:40";

    private WeatherWorker.Data data;

    @Before
    public void cacheReading() throws IOException {
        Context context = Home.app();
        context.getSharedPreferences("weather", Context.MODE_PRIVATE).edit()
                .putString("last", LINE).putString("forecast", "Soleado").commit();
        data = WeatherWorker.parse(LINE);
        // parse gets only the line, so the stored forecast text is copied into the expected data
        // by hand.
        data.forecast = "Soleado";
        Bitmap photo = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(0x87, 0xb8, 0xe0));
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "widget-webcam.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void smallWidget() {
        placeShowForget(WeatherWidget.class, R.id.small_artwork,
                WeatherWidget.bounded(SmallWidgetArtwork.draw(data, false)));
    }

    @Test
    public void mediumWidgetWithPhoto() {
        // Read back from the JPEG written in cacheReading, so the expected picture has the same
        // lossy-decoded pixels.
        Bitmap photo = WeatherWorker.cachedPhoto(Home.app());
        placeShowForget(MediumWidget.class, R.id.medium_artwork,
                WeatherWidget.screenBounded(Home.app(), MediumWidgetArtwork.draw(data, photo, false)));
    }

    @Test
    public void largeWidgetWithPhoto() {
        Bitmap photo = WeatherWorker.cachedPhoto(Home.app());
        placeShowForget(LargeWidget.class, R.id.large_artwork,
                WeatherWidget.screenBounded(Home.app(), LargeWidgetArtwork.draw(data, photo, false)));
    }

    private static void placeShowForget(Class<?> provider, int artworkId, Bitmap expected) {
        int id = Home.place(provider);
        View view = Home.view(id);
        assertEquals(View.GONE, view.findViewById(R.id.widget_loading).getVisibility());
        for (int clickable : new int[] {R.id.refresh, R.id.title, artworkId, R.id.settings})
            assertTrue(view.findViewById(clickable).hasOnClickListeners());
        assertTrue(expected.sameAs(Home.picture(id, artworkId)));

        // Placed again at once under the same id, it is drawn again only if onDeleted forgot it.
        Home.remove(provider, id);
        Home.place(provider, id);
        assertNotNull(Home.view(id));
    }
}
