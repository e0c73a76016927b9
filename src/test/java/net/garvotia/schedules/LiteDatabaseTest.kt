/*
 * Puts the opened database into lite mode before each test, then runs a back-end server for the
 * test's length. The bookmarks test follows a bookmark from MainActivity to the start of
 * SchedulesService and runs that service by hand. It then polls until the adapter has departures
 * for the stop and the fragment's private loaderMask reads 0. The stop-screen test polls
 * StopActivity's next-departure view and SchedulesActivity's list until each has data. use closes
 * the server when the block returns or throws.
 */
package net.garvotia.schedules

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import net.garvotia.bookmarksChanged
import net.garvotia.HostRunner
import net.garvotia.waitFor
import net.garvotia.R
import net.garvotia.backend.BackendServer
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.ui.BookmarksArrayAdapter
import net.garvotia.bookmarks.ui.BookmarksFragment
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.home.ui.MainActivity
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.schedules.system.SchedulesService
import net.garvotia.schedules.ui.ScheduleView
import net.garvotia.schedules.ui.SchedulesActivity
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.ui.StopActivity
import net.garvotia.triptracker.system.TripTrackerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/** A lite transit database (no schedules shipped): the screens fetch a stop's departures from the back-end stand-in. */
@RunWith(HostRunner::class)
class LiteDatabaseTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun lite() {
        AbstractDatabaseGateway.open(context)
        // What the settings' offline option leaves once switched off.
        SchedulesDatabaseGateway().switchToLiteMode()
        // Confirms the switch took effect before any screen opens, since the screens behave
        // differently in this mode.
        assertEquals("lite", MetaDatabaseGateway().getDatabaseMode())
    }

    @Test
    fun theBookmarksTabFetchesTheMissingDeparturesThroughSchedulesService() = BackendServer.start().use {
        // Taken before MainActivity starts, so its first bookmarks read can be seen; the bookmark
        // is added only after that read ends.
        val read = context.bookmarksChanged()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { read.get() }
        // The three keys pick stop GACE1; !! fails the test if the database lacks it.
        val stop = StopsDatabaseGateway().getStop("1", "1", "GACE1")!!
        BookmarksRepository().toggleBookmark(context, stop)

        // The tab finds no local departures and starts the service, which the system resolves from the manifest.
        var started: Intent? = null
        // Each poll drains the started-service queue until it meets a SchedulesService intent;
        // other started services are consumed and skipped. generateSequence stops at the first
        // null, so one poll ends when the queue is empty.
        waitFor { started = generateSequence { shadowOf(activity).nextStartedService }.firstOrNull { it.component?.className == SchedulesService::class.java.name }; started != null }
        // A non-null resolve shows the manifest declares the service for this intent.
        assertNotNull(context.packageManager.resolveService(started!!, 0))
        // Runs the service's intent handling on the test thread with the intent the fragment
        // started, standing in for the system's own start.
        Robolectric.buildIntentService(SchedulesService::class.java, started).create().handleIntent()

        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<BookmarksFragment>().single()
        val adapter = activity.findViewById<StickyListHeadersListView>(android.R.id.list).adapter as BookmarksArrayAdapter<*>
        // Reflection reads the private loaderMask field; the wait below needs it at 0 together
        // with a non-empty schedule.
        val loading = BookmarksFragment::class.java.getDeclaredField("loaderMask").apply { isAccessible = true }
        waitFor { adapter.findSchedule(stop)?.isNotEmpty() == true && loading.getInt(fragment) == 0 }
        // The fetched departures must also be stored, not only shown.
        assertTrue(SchedulesDatabaseGateway().hasSchedules(stop.routeId, stop.stopId))
        assertTrue(adapter.findSchedule(stop)!!.isNotEmpty())
        assertEquals(0, loading.getInt(fragment))
    }

    @Test
    fun theStopScreenAndTheTimetableFetchTheirDepartures() = BackendServer.start().use {
        // Aligns SystemClock's current time with the JVM wall clock.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Makes any bind to TripTrackerService fail, so the stop screen opens without that service
        // connecting.
        shadowOf(context as android.app.Application).declareComponentUnbindable(android.content.ComponentName(context, TripTrackerService::class.java))
        val stop = StopsDatabaseGateway().getStop("2", "1", "FORG1")!!
        val screen = Robolectric.buildActivity(StopActivity::class.java, StopActivity.create(context, "2", "1", "FORG1")).setup().get()
        val next = screen.findViewById<ScheduleView>(R.id.nextSchedule)
        // The next-departure view is filled once the fetch ends.
        waitFor { next.getSchedule() != null }
        assertNotNull(next.getSchedule())

        val timetable = Robolectric.buildActivity(SchedulesActivity::class.java, SchedulesActivity.create(context, stop, Date())).setup().get()
        val list = timetable.findViewById<StickyListHeadersListView>(android.R.id.list)
        // The adapter can still be null before the day loads; ?: 0 treats that as empty.
        waitFor { (list.adapter?.count ?: 0) > 0 }
        assertTrue(list.adapter.count > 0)
    }
}
