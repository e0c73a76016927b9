/*
 * Turns live tracker packets for one route and direction into a stream of map indicators. Location
 * and close packets add, replace or remove entries in an id-keyed map, and each change emits a
 * copied snapshot through indicators. Once the gateway connects, the class binds to
 * TripTrackerService for the session id that marks the user's own indicator. A timer started by
 * connect prunes stale entries, and map access from callbacks or the timer holds the map's lock.
 */
package net.garvotia.triptracker.domain

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.google.android.gms.maps.model.LatLng
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import net.garvotia.alerts.data.model.Alert
import net.garvotia.triptracker.data.cloud.TripTrackerGateway
import net.garvotia.triptracker.data.model.TripTrackerIndicator
import net.garvotia.triptracker.data.model.TripTrackerPacket
import net.garvotia.triptracker.system.TripTrackerService
import timber.log.Timber

class TripTrackerReceiverFlow(
    private val context: Context
) {
    private var checkDeadTrackersTimer: Timer? = null
    var currentSessionId: Int? = null

    private val tripTrackerIndicators = HashMap<Int, TripTrackerIndicator>()

    /**
     * Buffers up to 10 undelivered snapshots and drops the oldest when full, so emitters never
     * wait and slow collectors may miss intermediate states.
     */
    private val indicatorsFlow = MutableSharedFlow<Collection<TripTrackerIndicator>>(
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val indicators = indicatorsFlow.asSharedFlow()

    private val tripTrackerListener = object : TripTrackerGateway.TripTrackerListener {
        override fun onConnecting() {
            Timber.v("onConnected")
        }

        override fun onConnected() {
            val intent = Intent(context, TripTrackerService::class.java)
            // Flags 0 omit BIND_AUTO_CREATE, so this binding never starts the service; it connects
            // only while the service exists.
            context.bindService(intent, serviceConnection, 0)
        }

        override fun onDisconnected() {
            Timber.v("onDisconnected")
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound;
                // that case is only logged.
                context.unbindService(serviceConnection)
            } catch (e: IllegalArgumentException) {
                Timber.e("Disconnect " + e.message)
            }
        }

        override fun onBanned() {
            Timber.v("onBanned")
        }

        override fun onError(e: Throwable) {
            Timber.e(e, "onError " + e.message)
        }

        override fun onTrackerCloseReceived(tripTrackerPacket: TripTrackerPacket.Close) {
            Timber.v("onTrackerCloseReceived " + tripTrackerPacket)
            synchronized(tripTrackerIndicators) {
                tripTrackerIndicators.remove(tripTrackerPacket.id)
                onIndicatorsChanged()
            }
        }

        override fun onTrackerLocationReceived(tripTrackerPacket: TripTrackerPacket.LocationOut) {
            Timber.v("onTrackerLocationReceived " + tripTrackerPacket)

            val indicator = TripTrackerIndicator(
                id = tripTrackerPacket.id,
                latLng = LatLng(tripTrackerPacket.latitude, tripTrackerPacket.longitude),
                isCurrentUser = tripTrackerPacket.id == currentSessionId,
                tag = Alert.Tag.fromId(tripTrackerPacket.tag)
            )
            synchronized(tripTrackerIndicators) {
                tripTrackerIndicators[indicator.id] = indicator
                onIndicatorsChanged()
            }
        }
    }
    private val tripTrackerGateway = TripTrackerGateway(tripTrackerListener)

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as TripTrackerService.TrackerServiceBinder
            currentSessionId = binder.sessionId
            Timber.d("onServiceConnected currentSessionId=$currentSessionId")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("onServiceDisconnected")
            // New packets are not flagged as the current user until a rebind delivers a session id
            // again.
            currentSessionId = null

            // Bind again the service, just in case!
            val intent = Intent(context, TripTrackerService::class.java)
            context.bindService(intent, this, 0)
        }
    }

    fun connect(routeCode: String, directionCode: String) {
        tripTrackerGateway.connect(routeCode, directionCode)

        checkDeadTrackersTimer = Timer("CheckDeadTrackers")
        // Runs at once, then every TRACKER_TTL. An entry timestamped 1 ms after a check is 119999
        // ms old at the next one and survives, so it can last almost 4 minutes.
        checkDeadTrackersTimer?.schedule(object : TimerTask() {
            override fun run() {
                synchronized(tripTrackerIndicators) { checkDeadIndicators() }
            }
        }, 0, TRACKER_TTL)
    }

    fun disconnect() {
        tripTrackerGateway.disconnect()
        // Stops pruning but leaves existing map entries in place.
        checkDeadTrackersTimer?.cancel()
    }

    fun isConnected(): Boolean {
        return tripTrackerGateway.isConnected
    }

    private fun onIndicatorsChanged() {
        Timber.d("onIndicatorsChanged ${tripTrackerIndicators.values}")
        // toList copies the values so collectors never see later map changes; every caller holds
        // the map lock.
        if (!indicatorsFlow.tryEmit(tripTrackerIndicators.values.toList())) {
            Timber.w("onIndicatorsChanged failed")
        }
    }

    private fun checkDeadIndicators() {
        Timber.d("checkDeadMarkers")
        val currentTime = System.currentTimeMillis()
        val iterator = tripTrackerIndicators.iterator()
        // IDs are collected during iteration and removed afterwards, and one emit covers all
        // removals; nothing is emitted when none expired.
        val deadIndicatorsIds = mutableListOf<Int>()
        while (iterator.hasNext()) {
            val (intentId, marker) = iterator.next()
            // Timestamp 1000 and now 121000 give age 120000, equal to TRACKER_TTL, so the entry is
            // removed.
            if (currentTime - marker.timestamp >= TRACKER_TTL) {
                deadIndicatorsIds.add(intentId)
            }
        }

        if (deadIndicatorsIds.isNotEmpty()) {
            for (id in deadIndicatorsIds) {
                tripTrackerIndicators.remove(id)
            }
            onIndicatorsChanged()
        }
    }

    companion object {
        private val TRACKER_TTL = TimeUnit.MINUTES.toMillis(2)
    }
}
