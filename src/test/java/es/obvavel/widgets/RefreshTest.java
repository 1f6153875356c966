/*
 * Checks that the refresh button on an observation and a forecast widget queues exactly one
 * WeatherUpdateService job, and that three more taps leave that very JobInfo as the only pending
 * job.
 */
package es.obvavel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: a widget's refresh button queues one refresh job, however often it is tapped. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    @Test
    public void tapsCoalesceIntoOnePendingJob() {
        JobScheduler jobs = Home.app().getSystemService(JobScheduler.class);
        int observation = Home.place(WeatherWidget.class);
        int forecast = Home.place(ForecastMediumWidget.class);
        for (int id : new int[] {observation, forecast}) {
            // Clears the jobs queued by placing the widgets, so the first tap alone must create
            // the pending job.
            jobs.cancelAll();
            Home.view(id).findViewById(R.id.refresh).performClick();
            Home.idle();
            JobInfo first = Home.pendingJob();
            assertEquals(WeatherUpdateService.class.getName(), first.getService().getClassName());
            // Later taps neither add a job nor replace the pending one (which would restart its deadline).
            for (int tap = 0; tap < 3; tap++) Home.view(id).findViewById(R.id.refresh).performClick();
            Home.idle();
            assertEquals(1, jobs.getAllPendingJobs().size());
            // assertSame needs the identical JobInfo instance, so a job rescheduled under the same
            // id would fail.
            assertSame(first, Home.pendingJob());
        }
    }
}
