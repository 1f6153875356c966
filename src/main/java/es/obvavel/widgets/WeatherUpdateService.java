/*
 * Runs WeatherWorker.update on its own thread for each started job and reports completion from the
 * main thread. onStartJob returns true, keeping the job active until jobFinished is called.
 */
package es.obvavel.widgets;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class WeatherUpdateService extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written and cleared on the main thread; marks the thread whose finish should end the job.
     */
    private Thread running;
    @Override
    public boolean onStartJob(JobParameters params) {
        running = new Thread(() -> {
            Thread current = Thread.currentThread();
            try {
                WeatherWorker.update(getApplicationContext());
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that the caught exception cleared.
                current.interrupt();
            } catch (RuntimeException e) {
                Log.e("MeteoWidget", "Error actualizando el widget", e);
            } finally {
                main.post(() -> {
                    // Only the current thread ends the job; after onStopJob has cleared it,
                    // jobFinished is skipped.
                    if (running == current) { running = null; jobFinished(params, false); }
                });
            }
        }, "Obvavel-widget");
        running.start();
        return true;
    }
    @Override
    public boolean onStopJob(JobParameters params) {
        if (running != null) { running.interrupt(); running = null; }
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }
}
