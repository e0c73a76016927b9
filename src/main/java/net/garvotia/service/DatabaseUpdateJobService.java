/*
 * JobScheduler job that starts the schedule database update check. onStartJob shows a foreground
 * notification with an indeterminate progress bar, resets UpdaterHelper and then starts
 * UpdaterService.
 */
package net.garvotia.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import net.garvotia.R;
import net.garvotia.helper.UpdaterHelper;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.NaoNotificationBuilder;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DatabaseUpdateJobService extends JobService {

    private final static String TAG = LogUtil.makeLogTag(DatabaseUpdateJobService.class);

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Notification notification = new NaoNotificationBuilder(getApplicationContext(), "5_background", true)
                .setContentTitle(getString(R.string.ui_settings_schedules_database_checking))
                .setProgress(100, 0, true)
                .build();
        startForeground(2, notification);
        new UpdaterHelper(this).reset();
        startService(new Intent(this, UpdaterService.class));
        // Returning false tells JobScheduler the job is finished as soon as this method returns;
        // the update work continues in UpdaterService.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning false asks JobScheduler not to reschedule the job if it is stopped early.
        return false;
    }
}
