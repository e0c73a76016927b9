/*
 * Refreshes every home-screen widget of WidgetProvider from a JobScheduler job. enqueue submits
 * the job, and onStartJob either updates at once or, when the extras hold a scheduled time still
 * in the future, waits on a Handler and finishes the job after the update.
 */
package net.garvotia.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

import net.garvotia.appwidget.WidgetProvider;
import net.garvotia.utils.LogUtil;

/**
 * JobService utilisée pour la mise à jour des widgets.
 * Ce service va attendre l'heure de mise à jour demandée puis déclencher la mise à jour des widgets.
 */
public class WidgetUpdateJobService extends JobService {

    private static final String TAG = LogUtil.makeLogTag(WidgetUpdateJobService.class);
    /**
     * Extras key for the wall-clock time, in epoch milliseconds, before which the update must not
     * run.
     */
    private static final String SCHEDULED_TIME = "WidgetUpdateJobService.SCHEDULED_TIME";

    public static void enqueue(final Context context) {
        final ComponentName serviceComponent = new ComponentName(context, WidgetUpdateJobService.class);
        // Scheduling with fixed id 2 replaces any pending job with that id, so repeated calls
        // leave one pending update; the override deadline forces it to run within a minute.
        final JobInfo job = new JobInfo.Builder(2, serviceComponent)
                .setOverrideDeadline(TimeUnit.MINUTES.toMillis(1))
                .build();

        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(job);
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // enqueue sets no extras, so for its jobs getLong falls back to 0 and the update runs at
        // once.
        final long scheduledTime = params.getExtras().getLong(SCHEDULED_TIME);
        if (System.currentTimeMillis() < scheduledTime) {
            // Waits 10 seconds past the target; for a target 30 s ahead the delay is 40000 ms.
            final long delay = scheduledTime - System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
            new Handler().postDelayed(() -> {
                triggerWidgetUpdate();
                jobFinished(params, false);
            }, delay);
            // Returning true keeps the job alive until the delayed jobFinished call, whose false
            // argument asks for no reschedule.
            return true;
        } else {
            triggerWidgetUpdate();
        }

        jobFinished(params, false);
        return false;
    }

    private void triggerWidgetUpdate() {
        final Context context = getApplicationContext();
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        final int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        new WidgetProvider().onUpdate(context, widgetManager, widgetIds);
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }

}
