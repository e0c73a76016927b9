/*
 * A foreground IntentService that receives reminder intents and passes them on to
 * ReminderJobService. Its create only forwards to ReminderJobService.create, and that intent
 * targets this service.
 */
package net.garvotia.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import net.garvotia.R;
import net.garvotia.data.model.Schedule;
import net.garvotia.data.model.Stop;

public class ReminderService extends IntentService {

    public static Intent create(@NonNull final Context context, @NonNull final Stop stop,
                                @NonNull final Schedule schedule) {
        return ReminderJobService.create(context, stop, schedule);
    }

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A minimal notification on the "5_background" channel, needed before startForeground.
        final Notification notification = new NotificationCompat.Builder(getApplicationContext(), "5_background")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_bus_24dp)
                .build();
        // IntentService stops itself once onHandleIntent returns, and the foreground state ends
        // with it.
        startForeground(4, notification);

        // Hands the same intent, with its extras, to the job queue, where the reminder
        // notification is built.
        ReminderJobService.enqueue(this.getApplicationContext(), intent);
    }
}
