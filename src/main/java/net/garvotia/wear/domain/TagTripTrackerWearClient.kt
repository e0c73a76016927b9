package net.garvotia.wear.domain

import android.content.Context
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.domain.await
import timber.log.Timber

/**
 * Shares the crowd tag of the tracked trip with the watches; a tag set on a watch comes back
 * through onDataChanged and calls onTag. With no watch each call fails and is only logged.
 */
class TagTripTrackerWearClient(context: Context, private val onTag: (Alert.Tag?) -> Unit) {

    private val dataClient = Wearable.getDataClient(context)

    suspend fun setTag(tag: Alert.Tag?) {
        try {
            val request = PutDataMapRequest.create(PATH_TAG).apply {
                // A null tag is sent as id 0.
                dataMap.putByte("tag", tag?.id ?: 0)
            }
            // Urgent items go to the watches at once instead of being batched.
            dataClient.putDataItem(request.asPutDataRequest().setUrgent()).await()
        } catch (e: Exception) {
            Timber.w("setTag: $e")
        }
    }

    suspend fun cancel() {
        try {
            dataClient.deleteDataItems(PutDataMapRequest.create(PATH_TAG).uri).await()
        } catch (e: Exception) {
            Timber.w("cancel: $e")
        }
    }

    fun onDataChanged(dataEventBuffer: DataEventBuffer) {
        // Only the watch's own path is read, so the phone's writes to PATH_TAG do not echo back
        // into onTag. Deletions are skipped too.
        dataEventBuffer.filter { it.type == DataEvent.TYPE_CHANGED && it.dataItem.uri.path == PATH_TAG_FROM_WEAR }
            .forEach { event ->
                val id = DataMapItem.fromDataItem(event.dataItem).dataMap.getByte("tag")
                onTag(Alert.Tag.fromId(id))
            }
    }

    companion object {
        const val PATH_TAG = "/trip_tracker/tag"
        const val PATH_TAG_FROM_WEAR = "/trip_tracker/tag_wear"
    }
}
