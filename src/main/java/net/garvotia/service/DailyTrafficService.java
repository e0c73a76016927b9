/*
 * IntentService whose only work is to hand off to DailyTrafficJobService. onHandleIntent posts a
 * minimal notification on the "5_background" channel and passes it to startForeground, then
 * enqueues the daily traffic work. The service stops once the intent has been handled.
 */
package net.garvotia.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import net.garvotia.R;

public class DailyTrafficService extends IntentService {

    public DailyTrafficService() {
        super(DailyTrafficService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@NonNull final Intent intent) {
        final Notification notification = new NotificationCompat.Builder(getApplicationContext(), "5_background")
                .setContentTitle(getString(R.string.ui_dailyTraffic_title))
                .setSmallIcon(R.drawable.ic_notification_traffic)
                .build();
        startForeground(4, notification);
        DailyTrafficJobService.enqueue(getApplicationContext());
    }
}
