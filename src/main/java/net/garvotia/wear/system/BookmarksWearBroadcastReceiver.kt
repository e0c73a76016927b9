package net.garvotia.wear.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import net.garvotia.bookmarks.data.BookmarksRepository
import timber.log.Timber

/**
 * Registered by MainApplication for bookmark changes and finished schedule refreshes: puts the
 * stop bookmarks on the Wear data layer for the watch app. With no watch the put fails and is
 * only logged.
 */
class BookmarksWearBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("onReceive ${intent.action}")
        val request = PutDataMapRequest.create(PATH_BOOKMARKS).apply {
            val bookmarks = BookmarksRepository().getStopBookmarks()
            dataMap.putStringArray("names", bookmarks.map { it.name }.toTypedArray())
            dataMap.putLongArray("stopIds", bookmarks.map { it.stopId }.toLongArray())
            dataMap.putLong("time", System.currentTimeMillis())
        }
        Wearable.getDataClient(context).putDataItem(request.asPutDataRequest())
            .addOnFailureListener { Timber.w("putDataItem: $it") }
    }

    companion object {
        const val PATH_BOOKMARKS = "/bookmarks"
    }
}
