/*
 * Keeps registries of notification builders and alarm PendingIntents, keyed by itinerary id. The
 * maps live in the companion object, so every instance shares them, and a lock on the class object
 * guards each access. Only the notification ids are written to SharedPreferences, as a string set
 * rewritten on each register or unregister; builders and alarms stay in memory. Building an
 * instance reloads the saved ids as entries with null builders, so contains reports them after a
 * process restart while getNotificationBuilder returns null until a builder is registered again.
 */
package net.garvotia.itineraries.domain

import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.util.SparseArray

import androidx.core.app.NotificationCompat

import java.util.HashSet

class ItineraryNotificationsManager(context: Context) {

    /**
     * The same name is used for the preferences file and for the key of the saved id set.
     */
    private val sharedPreferences = context.getSharedPreferences("itineraryNotifications", Context.MODE_PRIVATE)

    fun registerNotification(itineraryId: Int, builder: NotificationCompat.Builder) {
        synchronized(ItineraryNotificationsManager::class.java) {
            // Replaces any builder already held for the id; save then persists the updated key
            // set.
            sNotifications.put(itineraryId, builder)
            save()
        }
    }

    fun unregisterNotification(itineraryId: Int) {
        synchronized(ItineraryNotificationsManager::class.java) {
            sNotifications.remove(itineraryId)
            save()
        }
    }

    fun registerAlarm(itineraryId: Int, pendingIntent: PendingIntent) {
        synchronized(ItineraryNotificationsManager::class.java) {
            sAlarmIntents.put(itineraryId, pendingIntent)
        }
    }

    fun unregisterAlarm(itineraryId: Int): PendingIntent {
        synchronized(ItineraryNotificationsManager::class.java) {
            // Read and remove happen under one lock, so two callers cannot both take the same
            // intent.
            val alarmIntent: PendingIntent = sAlarmIntents.get(itineraryId)
            sAlarmIntents.remove(itineraryId)
            return alarmIntent
        }
    }

    fun contains(itineraryId: Int?): Boolean {
        synchronized(ItineraryNotificationsManager::class.java) {
            return sNotifications.indexOfKey(itineraryId!!) >= 0
        }
    }

    fun getNotificationBuilder(itineraryId: Int): NotificationCompat.Builder? {
        synchronized(ItineraryNotificationsManager::class.java) {
            return sNotifications.get(itineraryId, null)
        }
    }

    fun clearNotificationBuilder(itineraryId: Int) {
        synchronized(ItineraryNotificationsManager::class.java) {
            // Keeps the id as a key with a null builder. contains still returns true and the saved
            // key set is unchanged, which is why no save follows.
            sNotifications.put(itineraryId, null)
        }
    }

    fun containsAlarm(itineraryId: Int): Boolean {
        synchronized(ItineraryNotificationsManager::class.java) {
            return sAlarmIntents.indexOfKey(itineraryId) >= 0
        }
    }

    /**
     * Writes only the ids, as decimal strings, and apply stores them asynchronously. Every caller
     * holds the class lock while this reads the map.
     */
    private fun save() {
        val toSave: MutableSet<String> = HashSet(sNotifications.size())
        for (i in 0 until sNotifications.size()) {
            val key = sNotifications.keyAt(i)
            toSave.add(key.toString())
        }

        sharedPreferences.edit()
            .putStringSet("itineraryNotifications", toSave)
            .apply()
    }

    init {
        // Restores the ids with null builders. Every instance runs this on the shared map, so an id
        // already present keeps its live builder.
        val savedKeys = sharedPreferences.getStringSet("itineraryNotifications", HashSet())
        synchronized(ItineraryNotificationsManager::class.java) {
            for (key in savedKeys!!) {
                // Entries come from save, which writes Int.toString, so toInt parses them back.
                val id = key.toInt()
                if (sNotifications.indexOfKey(id) < 0) {
                    sNotifications.put(id, null)
                }
            }
        }
    }

    companion object {
        private val sNotifications = SparseArray<NotificationCompat.Builder?>()
        private val sAlarmIntents = SparseArray<PendingIntent>()
    }
}
