/*
 * Drives the app screen under Robolectric. One test follows a widget title tap into MainActivity
 * and checks its WebView settings and the queued refresh job. The other fires onPageFinished by
 * hand. It checks how the page script is built from the stored ids and how the page's answer is
 * merged back into the backup preferences.
 */
package es.obvavel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 9 and 10: the app screen a widget opens, and the collection backup its page runs. */
@RunWith(RobolectricTestRunner.class)
public class AppScreenTest {
    private static final String SITE = "https://weather-station.example/";

    /**
     * setup runs create, start and resume, then the WebView MainActivity set as content view is
     * returned; the cast fails if that view ever changes type.
     */
    private static WebView open(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return (WebView) shadowOf(activity).getContentView();
    }

    @Test
    public void widgetTitleOpensTheSiteAndQueuesRefresh() {
        int id = Home.place(WeatherWidget.class);
        // Clears the jobs queued when the widget was placed, so the later pendingJob check passes
        // only if opening MainActivity scheduled one.
        Home.app().getSystemService(JobScheduler.class).cancelAll();
        Home.view(id).findViewById(R.id.title).performClick();
        Intent started = shadowOf(Home.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        WebView web = open(started);
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(Home.pendingJob());
    }

    @Test
    public void loadedPageMergesIdsIntoBackup() throws IOException {
        SharedPreferences backup = Home.app().getSharedPreferences("julianin_collection_backup", Context.MODE_PRIVATE);
        backup.edit().putString("ids", "[5,9]").commit();
        String script;
        try (InputStream in = Home.app().getAssets().open("julianin-collection-backup.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        WebView web = open(new Intent(Home.app(), MainActivity.class));
        ShadowWebView page = shadowOf(web);
        assertNull(page.getLastEvaluatedJavascript());
        page.getWebViewClient().onPageFinished(web, SITE);
        // The evaluated text is the asset script with the stored ids appended in parentheses, so
        // "[5,9]" in the preferences becomes script + "([5,9])".
        assertEquals(script + "([5,9])", page.getLastEvaluatedJavascript());
        ValueCallback<String> answer = page.getLastEvaluatedJavascriptCallback();

        // A second load while the first answer is pending starts nothing.
        page.getWebViewClient().onPageFinished(web, SITE);
        assertSame(answer, page.getLastEvaluatedJavascriptCallback());

        // Worked case: 12, 2 and 9 are kept and merged with the stored 5 and 9 into the sorted
        // [2,5,9,12]. The duplicate 9, -4, 2.5, the quoted "7", 0 and the very large integer are
        // all left out.
        answer.onReceiveValue("[12,2,9,-4,2.5,\"7\",0,9007199254740993]");
        assertEquals("[2,5,9,12]", backup.getString("ids", ""));
        page.getWebViewClient().onPageFinished(web, SITE);
        assertEquals(script + "([2,5,9,12])", page.getLastEvaluatedJavascript());
    }
}
