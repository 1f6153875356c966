/*
 * Shows the station's web page full-screen, re-arms the refresh schedule each time the screen is
 * created, and passes every finished page load to the collection backup so it can swap ids with
 * the page.
 */
package es.obvavel.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app screen: the station's site in a WebView. Opening it re-arms the refresh schedule, and
 * every finished page load syncs the collection backup.
 */
public class MainActivity extends Activity {
    private static final String SITE = "https://weather-station.example/";

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        Scheduler.schedule(this);
        // One backup per activity instance, captured by the client below, so every load in this
        // WebView goes through the same object.
        JulianinCollectionBackup backup = new JulianinCollectionBackup(this);
        WebView web = new WebView(this);
        // The backup script reads and writes the page's localStorage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                backup.sync(view);
            }
        });
        setContentView(web);
        web.loadUrl(SITE);
    }
}
