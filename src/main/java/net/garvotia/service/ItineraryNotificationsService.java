/*
 * Acts as a foreground relay: each intent it receives is handed straight to
 * ItineraryNotificationJobService. Its static create methods only delegate to that class, so
 * callers can address this service while the job service builds the intents.
 */
package net.garvotia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import net.garvotia.R;
import net.garvotia.data.model.Itinerary;

public class ItineraryNotificationsService extends IntentService {
    public static Intent create(Context context, Itinerary itinerary) {
        return ItineraryNotificationJobService.create(context, itinerary);
    }

    public static Intent createReminder(Context context, Itinerary itinerary) {
        return ItineraryNotificationJobService.createReminder(context, itinerary);
    }

    public ItineraryNotificationsService() {
        super("ItineraryNotificationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Goes to the foreground with notification id 4 on the "5_background" channel before
        // handing off the work.
        startForeground(4, new NotificationCompat.Builder(getApplicationContext(), "5_background")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_bus_24dp)
                .build());
        ItineraryNotificationJobService.enqueue(getApplicationContext(), intent);
    }
}
