/*
 * Runs the trip tracker's watch clients with the database's GACE1 stop as origin and the last stop
 * of its direction as destination. The calls run in order in one coroutine on
 * Dispatchers.Unconfined, so each starts on the test thread and resumes wherever its awaited work
 * completes. The test loops, sleeping and idling the main looper, until the job ends. It then
 * expects completion without cancellation and no callback from either client.
 */
package net.garvotia.wear

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garvotia.HostRunner
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.triptracker.data.database.TripsDatabaseGateway
import net.garvotia.triptracker.data.model.TripTrackerProgress
import net.garvotia.wear.domain.TagTripTrackerWearClient
import net.garvotia.wear.domain.TripTrackerWearClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** With no watch (the Wear API answers with a failed Task) the tracker's watch calls end quietly. */
@RunWith(HostRunner::class)
class WearClientsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun trackerWatchCallsTakeTheNoDevicePath() {
        AbstractDatabaseGateway.open(context)
        val origin = StopsDatabaseGateway().getStop("1", "1", "GACE1")!!
        // last() throws if the origin's direction has no stops.
        val destination = TripsDatabaseGateway().getStops(origin.directionId).last()
        val events = mutableListOf<Any?>()
        // Both clients record into events, so any callback from either one fails the final check.
        val tripClient = TripTrackerWearClient(context) { events.add("cancel") }
        val tagClient = TagTripTrackerWearClient(context) { events.add(it) }

        val job = CoroutineScope(Dispatchers.Unconfined).launch {
            tripClient.startActivity()
            tripClient.setProgress(TripTrackerProgress(origin, null, true, destination, 1, 4, Date()))
            tagClient.setTag(Alert.Tag.CROWD_HEAVY)
            tripClient.cancel()
            tagClient.cancel()
        }
        // The failed Tasks complete on the Wear API's own thread, then call back on the main looper.
        repeat(200) {
            // At most 200 rounds of 50 ms, about ten seconds; once the job is done, the remaining
            // rounds do nothing.
            if (!job.isCompleted) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }

        // isCompleted is also true for a cancelled or failed job, so isCancelled is checked to
        // rule out an exception.
        assertTrue(job.isCompleted && !job.isCancelled)
        assertEquals(emptyList<Any?>(), events)
    }
}
