/*
 * Plays the launcher's and system's part for the tests. It binds ids through the shadow
 * AppWidgetManager and delivers each widget broadcast straight to a new receiver of that one
 * provider. It also runs the pending job in WeatherUpdateService. The main looper is idled after
 * each delivery so posted work finishes before tests inspect views, pictures or jobs.
 */
package es.obvavel.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the launcher's and the system's part, and no more: binds and unbinds widgets and sends the
 * broadcasts the system sends for them, and runs the queued refresh job as JobScheduler would.
 */
final class Home {
    /** Widget ids stay unique in the whole run, as the app keeps per-id state in statics. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    private Home() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app());
    }

    static int place(Class<?> provider) {
        return place(provider, NEXT_ID.getAndIncrement());
    }

    static int place(Class<?> provider, int id) {
        ComponentName component = new ComponentName(app(), provider);
        // Checked before binding, since afterwards the component always has an id; only the
        // provider's first widget gets ENABLED.
        boolean first = widgets().getAppWidgetIds(component).length == 0;
        shadowOf(widgets()).bindAppWidgetId(id, component);
        if (first) send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        // UPDATE lists just the new id, as for a single added widget.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    static void remove(Class<?> provider, int id) {
        ComponentName component = new ComponentName(app(), provider);
        // The id is unbound by editing the shadow's private widgetInfos map through reflection.
        // DELETED is sent next, and DISABLED only when the provider has no ids left.
        Map<Integer, ?> bound = ReflectionHelpers.getField(shadowOf(widgets()), "widgetInfos");
        bound.remove(id);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (widgets().getAppWidgetIds(component).length == 0)
            send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(component));
    }

    /**
     * Delivers to that one provider, as the system does: a new instance of the manifest's receiver
     * gets onReceive. (Robolectric's sendBroadcast would hand APPWIDGET_UPDATE to all six.)
     */
    private static void send(Intent intent) {
        try {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app(), intent);
        } catch (ReflectiveOperationException e) {
            // A provider without an accessible no-argument constructor fails the test here.
            throw new AssertionError(e);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View view(int id) {
        ShadowAppWidgetManager shadow = shadowOf(widgets());
        return shadow.getViewFor(id);
    }

    static Bitmap picture(int id, int artworkId) {
        ImageView artwork = view(id).findViewById(artworkId);
        return ((BitmapDrawable) artwork.getDrawable()).getBitmap();
    }

    static JobInfo pendingJob() {
        List<JobInfo> pending = app().getSystemService(JobScheduler.class).getAllPendingJobs();
        // Only the first pending job is returned, or null; callers assume at most one is queued.
        return pending.isEmpty() ? null : pending.get(0);
    }

    /** Starts the pending job in WeatherUpdateService, waits until it calls jobFinished, drops it. */
    static void runJob() throws InterruptedException {
        JobInfo job = pendingJob();
        ServiceController<WeatherUpdateService> controller = Robolectric.buildService(WeatherUpdateService.class).create();
        // JobParameters is built by hand from the pending JobInfo so onStartJob sees its id and
        // extras; the other arguments are null or false.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                job.getClipData(), job.getClipGrantFlags(), false, false, false, null, null, null);
        controller.get().onStartJob(params);
        // Polls every 20 ms for up to 60 s, idling each round so work the job posts to the main
        // thread can run and reach jobFinished.
        long end = System.currentTimeMillis() + 60_000;
        while (!shadowOf(controller.get()).getIsJobFinished()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the refresh job did not finish");
            Thread.sleep(20);
            idle();
        }
        // Cancelled afterwards so later pendingJob checks only see jobs queued since.
        app().getSystemService(JobScheduler.class).cancel(job.getId());
        controller.destroy();
    }
}
