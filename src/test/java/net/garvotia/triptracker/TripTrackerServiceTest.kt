/*
 * Builds TripTrackerService under Robolectric with the intent from TripTrackerService.create for
 * an origin and a destination read from the database. Each test starts the service and then moves
 * it along the trip by calling onEnterStop and onExitStop in turn. Its state is read through the
 * binder returned by onBind, and its notification through the shadow NotificationManager under id
 * 9. One test also connects a TripTrackerGateway to BackendServer as a second client. That client
 * must receive, under the binder's session id, a fix given to the service's location callback. The
 * last test checks that the crowd tag screen sends its tag to the service and closes.
 */
package net.garvotia.triptracker

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import net.garvotia.HostRunner
import net.garvotia.waitFor
import net.garvotia.backend.BackendServer
import net.garvotia.triptracker.data.cloud.TripTrackerGateway
import net.garvotia.triptracker.data.model.TripTrackerPacket
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.triptracker.data.database.TripsDatabaseGateway
import net.garvotia.triptracker.system.TripTrackerService
import net.garvotia.triptracker.ui.TripTrackerTagActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The trip tracker in the foreground: its notification follows the trip from stop to stop, its fixes reach the channel over the stand-in's web socket; the crowd action opens the tag screen. */
@RunWith(HostRunner::class)
class TripTrackerServiceTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The stop and trip gateways read the database, so it is opened before each test.
     */
    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @Test
    fun trackingFollowsTheTripInItsNotification() = BackendServer.start().use {
        val seen = mutableListOf<TripTrackerPacket.LocationOut>()
        var connected = false
        // A separate client whose callbacks only set the flag and list that the waitFor calls
        // below read.
        val receiver = TripTrackerGateway(object : TripTrackerGateway.AbstractTripTrackerListener() {
            override fun onConnected() { connected = true }
            override fun onTrackerLocationReceived(tripTrackerPacket: TripTrackerPacket.LocationOut) { seen += tripTrackerPacket }
        }).apply { connect("1", "1") }
        // Waiting for onConnected makes sure the receiver is listening before any fix is sent.
        waitFor { connected }
        val origin = StopsDatabaseGateway().getStop("1", "1", "GACE1")!!
        // The origin's direction in trip order, so index + 1 is always the stop after.
        val stops = TripsDatabaseGateway().getStops(origin.directionId)
        // The direction's last stop, so the trip runs from the origin to the end of the line.
        val destination = stops.last()
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1.
        val controller = Robolectric.buildService(TripTrackerService::class.java, TripTrackerService.create(context, origin, destination))
            .create().startCommand(0, 1)
        val service = controller.get()
        shadowOf(Looper.getMainLooper()).idle()

        // The notification passed to startForeground; "android.title" is Notification.EXTRA_TITLE.
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals(context.getString(net.garvotia.R.string.ui_tripTracker_notif_title), foreground.extras.getString("android.title"))
        val binder = service.onBind(Intent()) as TripTrackerService.TrackerServiceBinder
        assertEquals(origin.stopId, binder.originStop!!.stopId)

        val originStop = stops.first { it.id == origin.stopId }
        // Entering and then leaving a stop moves the progress on. For the origin at index i,
        // progress must then name stops[i + 1] and flag it as the next stop.
        service.onEnterStop(originStop)
        service.onExitStop()
        val progress = binder.tripTrackerProgress
        assertTrue(progress.isNextStop)
        assertEquals(stops[stops.indexOf(originStop) + 1].id, progress.stop!!.id)

        // The notification the service posts under id 9 must carry the new stop's name in its
        // "android.text" extra (Notification.EXTRA_TEXT).
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(9)
        assertTrue(shown.extras.getCharSequence("android.text")!!.contains(progress.stop!!.name))
        // The second action opens the tag screen. savedIntent is the intent held by its
        // PendingIntent, read from the shadow without sending it.
        val crowd = shadowOf(shown.actions[1].actionIntent).savedIntent
        assertEquals(TripTrackerTagActivity::class.java.name, crowd.component!!.className)

        // A fix from the fused location provider goes over the tracker web socket to the channel's receivers.
        val callback = TripTrackerService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }.get(service) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = origin.latitude; longitude = origin.longitude })))
        waitFor { seen.isNotEmpty() }
        // The packet carries the binder's session id, so the receiver can tell which tracking
        // session the fix belongs to.
        assertEquals(binder.sessionId, seen.first().id)
        // BackendServer itself is closed by use right after.
        receiver.disconnect()
    }

    @Test
    fun getOffIsAskedOnlyWhenTheNextStopIsTheDestination() {
        // Line 2 from Les Forges: Saint-Éloi, Gare Centrale, then Bellevue.
        val origin = StopsDatabaseGateway().getStop("2", "1", "FORG1")!!
        val stops = TripsDatabaseGateway().getStops(origin.directionId)
        val from = stops.indexOfFirst { it.id == origin.stopId }
        // The third stop after the origin; the name check pins the data so the indices below mean
        // what the comment above says.
        val destination = stops[from + 3]
        assertEquals("Bellevue", destination.name)
        val service = Robolectric.buildService(TripTrackerService::class.java, TripTrackerService.create(context, origin, destination))
            .create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        val getOff = context.getString(net.garvotia.R.string.ui_tripTracker_notif_getOff_title)
        // Enters and leaves stops[index], then returns the title of notification 9 as it stands
        // after that.
        fun titleLeaving(index: Int): String {
            service.onEnterStop(stops[index])
            service.onExitStop()
            return shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(9)
                .extras.getCharSequence("android.title").toString()
        }

        // Leaving the origin makes from + 1 next, and leaving from + 1 makes from + 2 next;
        // neither is the destination, so no get-off title.
        assertNotEquals(getOff, titleLeaving(from))
        assertNotEquals(getOff, titleLeaving(from + 1))
        // Leaving from + 2 makes from + 3, the destination, the next stop, so only this call asks
        // to get off.
        assertEquals(getOff, titleLeaving(from + 2))
    }

    @Test
    fun leavingTheDestinationKeepsItAsTheTripsLastStop() {
        val origin = StopsDatabaseGateway().getStop("2", "1", "FORG1")!!
        val stops = TripsDatabaseGateway().getStops(origin.directionId)
        val from = stops.indexOfFirst { it.id == origin.stopId }
        // The destination is the stop right after the origin.
        val destination = stops[from + 1]
        val service = Robolectric.buildService(TripTrackerService::class.java, TripTrackerService.create(context, origin, destination))
            .create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()

        service.onEnterStop(stops[from])
        service.onExitStop()
        // Once the destination has been left, no stop of this trip follows it, and progress must
        // stay on it.
        service.onEnterStop(destination)
        service.onExitStop()

        val progress = (service.onBind(Intent()) as TripTrackerService.TrackerServiceBinder).tripTrackerProgress
        assertEquals(destination.id, progress.stop!!.id)
    }

    @Test
    fun startWithoutItsStopsTracksNothing() {
        // Built with an empty intent, so no origin or destination reaches the service.
        val controller = Robolectric.buildService(TripTrackerService::class.java, Intent()).create()
        // The empty start must return START_NOT_STICKY, so the system won't recreate the service
        // after it is killed.
        assertEquals(android.app.Service.START_NOT_STICKY, controller.get().onStartCommand(Intent(), 0, 1))
        // originStop stays null: no trip was set up.
        assertEquals(null, (controller.get().onBind(Intent()) as TripTrackerService.TrackerServiceBinder).originStop)
    }

    @Test
    fun crowdTagScreenSendsTheTagToTheService() {
        val activity = Robolectric.buildActivity(TripTrackerTagActivity::class.java).setup().get()
        // Tapping the heavy-crowd option must send the tag to the service and close the screen.
        activity.findViewById<android.view.View>(net.garvotia.R.id.tripTracker_crowd_heavy).performClick()

        // The intent the activity passed to startService, as Robolectric recorded it.
        val sent = shadowOf(activity).nextStartedService
        // setTag builds the expected intent; only its action is compared here, and the tag extra
        // is checked on the next line.
        assertEquals(TripTrackerService.setTag(context, Alert.Tag.CROWD_HEAVY).action, sent.action)
        assertEquals(Alert.Tag.CROWD_HEAVY, sent.getSerializableExtra("TripTrackerService.TAG"))
        assertTrue(activity.isFinishing)
    }
}
