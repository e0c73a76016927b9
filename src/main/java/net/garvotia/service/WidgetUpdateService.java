/*
 * Shows an "updating" notification as a foreground service, then hands the widget refresh to
 * WidgetUpdateJobService through the job scheduler.
 */
package net.garvotia.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import net.garvotia.R;
import net.garvotia.utils.LogUtil;

/**
 * Service de mise à jour des widgets.
 */
public class WidgetUpdateService extends IntentService {
    private static final String TAG = LogUtil.makeLogTag(WidgetUpdateService.class);

    public WidgetUpdateService() {
        super("WidgetUpdateService");
    }

    /**
     * JobScheduler, used by enqueue, exists from API 21 on.
     */
    @TargetApi(21)
    @Override
    protected void onHandleIntent(final Intent intent) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "5_background")
                .setContentTitle(getString(R.string.ui_widget_updating))
                .setSmallIcon(R.drawable.ic_bus_24dp);
        // Notification id 7; it is removed once the IntentService stops itself after this method
        // returns.
        startForeground(7, builder.build());

        WidgetUpdateJobService.enqueue(getApplicationContext());
    }
}
