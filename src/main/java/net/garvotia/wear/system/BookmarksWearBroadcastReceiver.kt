package net.garvotia.wear.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import timber.log.Timber

/**
 * Tells the watch that the bookmarks or their schedules changed: each local broadcast it gets is
 * put on the Wear data layer, where the watch app picks it up and reloads.
 */
class BookmarksWearBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without an action there is nothing to tell the watch.
        val action = intent.action ?: return
        val request = PutDataMapRequest.create(PATH_BOOKMARKS).apply {
            dataMap.putString(KEY_ACTION, action)
            // The time makes every item differ. The data layer only reports changes, so repeating
            // the same action would otherwise reach no watch.
            dataMap.putLong(KEY_TIME, System.currentTimeMillis())
        }.asPutDataRequest().setUrgent()

        // The put is not awaited; a failure is only logged.
        Wearable.getDataClient(context).putDataItem(request)
            .addOnFailureListener { Timber.w("onReceive $action $it") }
    }

    companion object {
        const val PATH_BOOKMARKS = "/bookmarks"
        const val KEY_ACTION = "action"
        const val KEY_TIME = "time"
    }
}
