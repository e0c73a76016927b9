/*
 * Relays events from a paired wearable to the trip tracker. Data changes go to
 * TagTripTrackerWearClient, whose callback sends the tag to TripTrackerService as a start intent.
 * Each incoming message binds to TripTrackerService once, reports that the wear app connected,
 * then unbinds. The client is created in onCreate, so the data callbacks depend on onCreate having
 * run first.
 */
package net.garvotia.triptracker.system

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

import net.garvotia.wear.domain.TagTripTrackerWearClient

import timber.log.Timber

class TripTrackerWearService : WearableListenerService() {
    private lateinit var tagTripTrackerWearClient: TagTripTrackerWearClient

    override fun onCreate() {
        super.onCreate()

        tagTripTrackerWearClient = TagTripTrackerWearClient(this) { tag ->
            startService(TripTrackerService.setTag(this, tag))
        }
    }

    override fun onDataChanged(dataEventBuffer: DataEventBuffer) {
        super.onDataChanged(dataEventBuffer)
        tagTripTrackerWearClient.onDataChanged(dataEventBuffer)
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        super.onMessageReceived(messageEvent)
        Timber.i("onWearEventReceived $messageEvent")
        // Flags of 0 leave out BIND_AUTO_CREATE, so this binding does not create
        // TripTrackerService itself.
        bindService(
            Intent(this, TripTrackerService::class.java),
            object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                    Timber.i("onServiceConnected")
                    (service as TripTrackerService.TrackerServiceBinder).onWearAppConnected()
                    // Unbinding right after the notification keeps each message to a single
                    // connect-and-release cycle.
                    unbindService(this)
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    Timber.i("onServiceDisconnected")
                }
            },
            0,
        )
    }
}
