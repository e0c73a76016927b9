/*
 * Keeps map markers in step with live vehicle positions pushed by a TripTrackerGateway, and binds
 * to TripTrackerService to learn which tracker session belongs to this device. Listener callbacks
 * from the gateway fill four maps keyed by tracker id: marker, position, tag and last packet time.
 * removeMarker clears an id from all four maps and reports it through Callback. A main-looper
 * handler, posted on each gateway connection, runs checkDeadMarkers every two minutes and drops
 * trackers whose last packet is at least that old. Callers drive the whole cycle through connect
 * and disconnect, which forward to the gateway.
 */
package net.garvotia.triptracker.domain

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.domain.MapUtils
import net.garvotia.triptracker.data.cloud.TripTrackerGateway
import net.garvotia.triptracker.data.model.TripTrackerPacket
import net.garvotia.triptracker.system.TripTrackerService

import timber.log.Timber

class TripTrackerMapController(
    private val context: Context,
    private val callback: Callback
) {

    interface Callback {
        fun setMyLocationEnabled(enabled: Boolean)
        fun addMarker(markerOptions: MarkerOptions, isCurrentSession: Boolean): Marker?
        fun animateMarkerPosition(marker: Marker, position: LatLng)
        fun onUserMarkerPositionChanged(position: LatLng)
        fun onTrackerDisconnected(sessionId: Int)
        fun onTrackerConnected(locationPacket: TripTrackerPacket.LocationOut)
    }

    /**
     * onConnected and onDisconnected empty only the first three maps, not timesById; ids left in
     * timesById are purged later by checkDeadMarkers, which also fires onTrackerDisconnected for
     * them.
     */
    private val markersById: MutableMap<Int, Marker?> = HashMap()
    private val positionsById: MutableMap<Int, LatLng?> = HashMap()
    private val tagsById: MutableMap<Int, Byte> = HashMap()
    private val timesById: MutableMap<Int, Date> = HashMap()
    private val timeCheckerHandler: Handler = Handler(Looper.getMainLooper())

    private val tripTrackerListener: TripTrackerGateway.TripTrackerListener =
        object : TripTrackerGateway.TripTrackerListener {
            override fun onConnecting() {
                Timber.v("onConnecting")
            }

            override fun onConnected() {
                Timber.v("onConnected")
                // Markers are taken off the map before the tables are emptied, so markers from an
                // earlier connection do not linger. The service is then bound with flags 0, so
                // binding does not create the service if it is not already running.
                markersById.values.filterNotNull().forEach(Marker::remove)
                markersById.clear()
                positionsById.clear()
                tagsById.clear()
                timeCheckerHandler.postDelayed(timeCheckerRunnable, MAKER_TTL)
                Intent(context, TripTrackerService::class.java).also { intent ->
                    context.bindService(intent, serviceConnection, 0)
                }
            }

            override fun onError(e: Throwable) {
                Timber.e(e, "onError " + e.message)
            }

            override fun onDisconnected() {
                Timber.v("onDisconnected")
                markersById.values.filterNotNull().forEach(Marker::remove)
                markersById.clear()
                positionsById.clear()
                tagsById.clear()
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound. The exception is logged and ignored so that the dead-marker check is
                // still cancelled below.
                try {
                    context.unbindService(serviceConnection)
                } catch (exc: IllegalArgumentException) {
                    Timber.e("Disconnect " + exc.message)
                }
                timeCheckerHandler.removeCallbacks(timeCheckerRunnable)
            }

            override fun onBanned() {
                Timber.v("onBanned")
            }

            override fun onTrackerCloseReceived(tripTrackerPacket: TripTrackerPacket.Close) {
                Timber.v("onTrackerCloseReceived $tripTrackerPacket")
                removeMarker(tripTrackerPacket.id)
            }

            override fun onTrackerLocationReceived(locationPacket: TripTrackerPacket.LocationOut) {
                Timber.v("onTrackerLocationReceived $locationPacket $markersById / ($currentSessionId)")
                // The device's own location dot is shown only while no session of this device is
                // known.
                this@TripTrackerMapController.callback.setMyLocationEnabled(currentSessionId == null)

                // A true value marks this device's own session. Its marker gets a distinct icon,
                // and its positions are also passed to onUserMarkerPositionChanged.
                val isCurrentTripEnabled = locationPacket.id == currentSessionId
                val position = LatLng(locationPacket.latitude, locationPacket.longitude)

                val tag = locationPacket.tag
                val alertTag = Alert.Tag.fromId(tag)

                positionsById[locationPacket.id] = position
                timesById[locationPacket.id] = locationPacket.date

                // Previous marker, dropped when the tag changed; its position is reused for the new one
                var marker: Marker? = null
                val oldTag: Byte? = tagsById[locationPacket.id]
                // On a tracker's first packet oldTag is null, so this branch also runs and records
                // the tag, but there is no marker to remove yet.
                if (oldTag == null || oldTag != tag) {
                    tagsById[locationPacket.id] = tag
                    marker = markersById.remove(locationPacket.id)
                    marker?.remove()
                }
                // After a tag change the entry was just removed, so isCreated is true and
                // onTrackerConnected fires again for a tracker that was already shown. An entry
                // holding null, left when addMarker returned null, counts as present: isCreated
                // stays false while addMarker is tried again below.
                val isCreated = !markersById.containsKey(locationPacket.id)
                var mapMarker = markersById[locationPacket.id]
                if (mapMarker == null) {
                    val markerOptions = MarkerOptions().apply {
                        position(marker?.position ?: position)
                        icon(
                            MapUtils.buildBusTrackerMarkersIcon(
                                context,
                                tintColor,
                                alertTag,
                                isCurrentTripEnabled
                            )
                        )
                        anchor(0.5f, 0.5f)
                        zIndex(10f)
                    }
                    mapMarker = this@TripTrackerMapController.callback.addMarker(
                        markerOptions = markerOptions,
                        isCurrentSession = isCurrentTripEnabled
                    )

                    if (isCurrentTripEnabled) {
                        currentSessionMarker = mapMarker
                    }

                    markersById[locationPacket.id] = mapMarker
                }

                mapMarker?.let { mark ->
                    mark.tag = locationPacket
                    this@TripTrackerMapController.callback.animateMarkerPosition(
                        marker = mark,
                        position = position
                    )
                    if (isCurrentTripEnabled) {
                        this@TripTrackerMapController.callback.onUserMarkerPositionChanged(position)
                    }
                }

                if (isCreated) {
                    this@TripTrackerMapController.callback.onTrackerConnected(locationPacket)
                }
            }
        }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, binder: IBinder?) {
            val trackerServiceBinder = binder as TripTrackerService.TrackerServiceBinder
            currentSessionId = trackerServiceBinder.sessionId
            // Markers built before the session id was known used the non-current icon. Removing
            // this id clears its stored tag, so the next packet for it rebuilds the marker with
            // the current-session icon.
            trackerServiceBinder.sessionId?.let { removeMarker(it) }
            Timber.d("onServiceConnected $currentSessionId")
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            Timber.d("onServiceDisconnected")
            // The session is forgotten and the location dot is turned back on, then binding is
            // requested again with the same flags.
            currentSessionId = null
            callback.setMyLocationEnabled(true)

            Intent(context, TripTrackerService::class.java).also { intent ->
                context.bindService(intent, this, 0)
            }
        }
    }
    private val tripTrackerGateway: TripTrackerGateway =
        TripTrackerGateway(listener = tripTrackerListener)

    var currentSessionId: Int? = null
    var currentSessionMarker: Marker? = null
    var tintColor: Int = Color.MAGENTA

    fun connect(routeCode: String, directionCode: String): Unit =
        tripTrackerGateway.connect(routeCode, directionCode)

    fun disconnect(): Unit = tripTrackerGateway.disconnect()

    fun isConnected(): Boolean = tripTrackerGateway.isConnected

    /**
     * Returns a new list of the positions currently held, with null entries dropped.
     */
    fun getTrackerPositions() = positionsById.values.filterNotNull()

    /**
     * The runnable posts itself again after each check, so the checks repeat every MAKER_TTL until
     * onDisconnected removes the callbacks.
     */
    private val timeCheckerRunnable: Runnable = object : Runnable {
        override fun run() {
            checkDeadMarkers()
            timeCheckerHandler.postDelayed(this, MAKER_TTL)
        }
    }

    /**
     * Ids are collected first and removed afterwards, because removeMarker changes timesById and
     * removing entries during the loop would break the iteration. With a TTL of 120000 ms, a
     * packet dated 120000 ms before now expires, while one dated 119999 ms ago survives until the
     * next run. The packet date is compared against the device clock.
     */
    private fun checkDeadMarkers() {
        Timber.d("checkDeadMarkers")
        val now = System.currentTimeMillis()
        val removableMarkers: MutableList<Int> = ArrayList()
        for ((key, value) in timesById) {
            val timestamp = value.time
            if (now - timestamp >= MAKER_TTL) {
                removableMarkers.add(key)
            }
        }
        for (id in removableMarkers) {
            removeMarker(id)
        }
    }

    private fun removeMarker(id: Int) {
        Timber.v("removeMarker $id")
        markersById.remove(id)?.remove()
        positionsById.remove(id)
        tagsById.remove(id)
        timesById.remove(id)
        callback.onTrackerDisconnected(id)
    }

    companion object {
        /**
         * Two minutes, or 120000 ms, serves both as the interval between checks and as the maximum
         * age of a packet.
         */
        private val MAKER_TTL: Long = TimeUnit.MINUTES.toMillis(2)
    }
}
