/*
 * Sends the tracked trip to connected watches in three ways. startActivity sends a message to each
 * connected node. setProgress overwrites one urgent data item at PATH_PROGRESS, and cancel deletes
 * that item. The message listener added in init calls onCancel for PATH_CANCEL messages. Each
 * suspend call awaits its task and logs any exception instead of throwing it.
 */
package net.garvotia.wear.domain

import android.content.Context
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import net.garvotia.core.domain.await
import net.garvotia.triptracker.data.model.TripTrackerProgress
import timber.log.Timber

/**
 * Sends the tracked trip to the watches through the Wear data layer; a cancel message from a
 * watch calls onCancel. With no watch (or no Wear API) each call fails and is only logged.
 */
class TripTrackerWearClient(context: Context, private val onCancel: () -> Unit) {

    private val dataClient = Wearable.getDataClient(context)
    private val messageClient = Wearable.getMessageClient(context)
    private val nodeClient = Wearable.getNodeClient(context)

    init {
        // Any message whose path is not PATH_CANCEL is ignored.
        messageClient.addListener { event ->
            if (event.path == PATH_CANCEL) {
                onCancel()
            }
        }
    }

    suspend fun startActivity() {
        try {
            // Only nodes connected at this moment get the start message. Sends run one after
            // another, and the first one that fails skips the remaining nodes.
            nodeClient.connectedNodes.await().forEach { node ->
                messageClient.sendMessage(node.id, PATH_START, null).await()
            }
        } catch (e: Exception) {
            Timber.w("startActivity: $e")
        }
    }

    suspend fun setProgress(progress: TripTrackerProgress) {
        try {
            val request = PutDataMapRequest.create(PATH_PROGRESS).apply {
                dataMap.putString("destination", progress.destinationStop.name)
                // A missing current stop is sent as an empty string.
                dataMap.putString("stop", progress.stop?.name.orEmpty())
                dataMap.putBoolean("isNextStop", progress.isNextStop)
                dataMap.putInt("tripProgress", progress.tripProgress)
                dataMap.putInt("tripStopsCount", progress.tripStopsCount)
                // A null eta is sent as 0.
                dataMap.putLong("eta", progress.eta?.time ?: 0L)
            }
            // Every call replaces the same item, so watches keep only the latest progress.
            // setUrgent asks the data layer to deliver it without its usual delay.
            dataClient.putDataItem(request.asPutDataRequest().setUrgent()).await()
        } catch (e: Exception) {
            Timber.w("setProgress: $e")
        }
    }

    suspend fun cancel() {
        try {
            dataClient.deleteDataItems(PutDataMapRequest.create(PATH_PROGRESS).uri).await()
        } catch (e: Exception) {
            Timber.w("cancel: $e")
        }
    }

    companion object {
        const val PATH_START = "/trip_tracker/start"
        const val PATH_PROGRESS = "/trip_tracker/progress"
        const val PATH_CANCEL = "/trip_tracker/cancel"
    }
}
