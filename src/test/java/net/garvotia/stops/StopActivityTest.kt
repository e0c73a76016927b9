package net.garvotia.stops

import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import net.garvotia.waitFor
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.backend.BackendServer
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.schedules.ui.ScheduleView
import net.garvotia.schedules.ui.SchedulesCard
import net.garvotia.stops.ui.StopActivity
import net.garvotia.triptracker.system.TripTrackerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The stop screen opened with its route, direction and stop codes shows that stop of the made-up network, its next departure in real time from the stand-in. */
@RunWith(HostRunner::class)
class StopActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun stopCodesOpenTheStopWithItsDirection() = BackendServer.start().use {
        // The framework's clock (DateUtils.isToday) reads the wall clock, as on a device.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // As on a device, binding the tracker with flags 0 connects nothing while no trip is tracked.
        shadowOf(context as android.app.Application).declareComponentUnbindable(android.content.ComponentName(context, TripTrackerService::class.java))
        val activity = Robolectric.buildActivity(StopActivity::class.java, StopActivity.create(context, "1", "1", "GACE1")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Gare Centrale", activity.findViewById<TextView>(R.id.headerTitle).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.headerSubtitle).text.endsWith("Hôpital Nord"))
        val next = activity.findViewById<ScheduleView>(R.id.nextSchedule)
        waitFor { next.getSchedule()?.isRealTime() == true }
        // The stand-in gives the departures of the coming hour (the made-up line runs from 5:36 to past midnight).
        val soon = next.getSchedule()!!.departure.time - System.currentTimeMillis() < 3_600_000
        assertEquals(soon, next.getSchedule()!!.isRealTime())
    }

    @Test
    fun departuresSetBeforeTheCardIsDrawnAreShown() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val card = SchedulesCard(activity, activity.supportFragmentManager)
        val container = FrameLayout(activity)
        container.addView(card.getView(container))
        val departure = Date(System.currentTimeMillis() + 600_000)
        card.setSchedules(listOf(Schedule(1, "1", "1", "GACE1", 4, departure, departure, null)))
        activity.setContentView(container)
        shadowOf(Looper.getMainLooper()).idle()

        val next = container.findViewById<ScheduleView>(R.id.nextSchedule)
        assertEquals(departure, next.getSchedule()?.departure)
        assertNotEquals(true, next.getTag(R.id.shadowLoading))
    }

    @Test
    fun unknownStopClosesTheScreen() {
        val activity = Robolectric.buildActivity(StopActivity::class.java, StopActivity.create(context, "1", "1", "NOPE")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
    }
}
