/*
 * Tracks which itineraries have a notification and which have a scheduled alarm, in two static
 * maps keyed by itinerary id that every instance shares under a class lock. The ids of
 * notifications are saved to shared preferences, so after a restart they come back with a null
 * builder. Alarm intents live only in memory.
 */
package net.garvotia.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public class ItineraryNotificationsManager {

    /**
     * A key with a null value means the notification is known but its builder has not been
     * registered in this process.
     */
    private static final SparseArray<NotificationCompat.Builder> sNotifications = new SparseArray<>();
    private static final SparseArray<PendingIntent> sAlarmIntents = new SparseArray<>();

    private final SharedPreferences mSharedPreferences;

    public ItineraryNotificationsManager(Context context) {
        mSharedPreferences = context.getSharedPreferences("itineraryNotifications", Context.MODE_PRIVATE);

        // Only ids not already in memory are added, so a builder registered earlier in this
        // process is not replaced by null.
        final Set<String> currentSet = mSharedPreferences.getStringSet("itineraryNotifications", new HashSet<>());
        synchronized (ItineraryNotificationsManager.class) {
            for (String id : currentSet) {
                // The stored strings come from save(), which writes each id with String.valueOf.
                final int itineraryId = Integer.valueOf(id);
                if (sNotifications.indexOfKey(itineraryId) < 0) {
                    sNotifications.put(itineraryId, null);
                }
            }
        }
    }

    public void registerNotification(Integer itineraryId, NotificationCompat.Builder notificationBuilder) {
        synchronized (ItineraryNotificationsManager.class) {
            sNotifications.put(itineraryId, notificationBuilder);
            // Saved on every change and under the same lock, so the stored set stays equal to the
            // keys.
            save();
        }
    }

    public void unregisterNotification(Integer itineraryId) {
        synchronized (ItineraryNotificationsManager.class) {
            sNotifications.remove(itineraryId);
            save();
        }
    }

    public void registerAlarm(int itineraryId, PendingIntent alarmIntent) {
        synchronized (ItineraryNotificationsManager.class) {
            sAlarmIntents.put(itineraryId, alarmIntent);
        }
    }

    /**
     * Removes the intent and returns it, or returns null if none was registered for this id.
     */
    public PendingIntent unregisterAlarm(int itineraryId) {
        synchronized (ItineraryNotificationsManager.class) {
            final PendingIntent alarmIntent = sAlarmIntents.get(itineraryId);
            sAlarmIntents.remove(itineraryId);
            return alarmIntent;
        }
    }

    public boolean contains(Integer itineraryId) {
        synchronized (ItineraryNotificationsManager.class) {
            // Also true for ids restored from preferences whose builder is still null.
            return sNotifications.indexOfKey(itineraryId) >= 0;
        }
    }

    public NotificationCompat.Builder getNotificationBuilder(int itineraryId) {
        synchronized (ItineraryNotificationsManager.class) {
            return sNotifications.get(itineraryId, null);
        }
    }

    public void clearNotificationBuilder(int itineraryId) {
        synchronized (ItineraryNotificationsManager.class) {
            // Keeps the id but drops the builder; the key set does not change, so nothing needs
            // saving.
            sNotifications.put(itineraryId, null);
        }
    }

    public boolean containsAlarm(int itineraryId) {
        synchronized (ItineraryNotificationsManager.class) {
            return sAlarmIntents.indexOfKey(itineraryId) >= 0;
        }
    }

    private void save() {
        // Only the keys are stored, not the builders; apply() writes asynchronously.
        final Set<String> currentSet = new HashSet<>(sNotifications.size());
        for (int i = 0; i < sNotifications.size(); i++) {
            int itineraryId = sNotifications.keyAt(i);
            currentSet.add(String.valueOf(itineraryId));
        }
        mSharedPreferences.edit()
                .putStringSet("itineraryNotifications", currentSet)
                .apply();
    }
}
