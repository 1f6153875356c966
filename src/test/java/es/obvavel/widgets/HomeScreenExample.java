/*
 * Renders a sample home screen to PNG files instead of asserting. A StationStub serves the data
 * folder, one widget of each of the six providers is placed, and the queued refresh job runs once.
 * Each widget's pushed bitmap is then written to target/widgets, and its path is printed.
 */
package es.obvavel.widgets;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationStub;

/**
 * The README's start, not a test (its name keeps it out of mvn test): a home screen under
 * Robolectric. It starts the station stand-in on a data folder (-Dstation.data, stubs/data by
 * default), places one widget of each provider as a launcher does, runs the refresh job that
 * Scheduler queued as the system would, and writes each widget's picture under target/widgets/.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {
    @Test
    public void homeScreen() throws Exception {
        Class<?>[] providers = {WeatherWidget.class, MediumWidget.class, LargeWidget.class,
                ForecastSmallWidget.class, ForecastMediumWidget.class, ForecastLargeWidget.class};
        // Matched to providers by index; the three forecast sizes share one artwork view id.
        int[] artwork = {R.id.small_artwork, R.id.medium_artwork, R.id.large_artwork,
                R.id.forecast_artwork, R.id.forecast_artwork, R.id.forecast_artwork};
        // try-with-resources closes the stub once the pictures are written, also when a step
        // throws.
        try (StationStub stub = new StationStub(Paths.get(System.getProperty("station.data", "stubs/data")), 0)) {
            stub.useFromThisJvm();
            int[] ids = new int[providers.length];
            for (int index = 0; index < providers.length; index++) ids[index] = Home.place(providers[index]);
            // Runs after all six placements, so the pictures read below come after that one
            // refresh.
            Home.runJob();
            File folder = new File("target/widgets");
            folder.mkdirs();
            for (int index = 0; index < providers.length; index++) {
                File png = new File(folder, providers[index].getSimpleName() + ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality value has no effect.
                    Home.picture(ids[index], artwork[index]).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println(providers[index].getSimpleName() + " " + png.getPath());
            }
        }
    }
}
