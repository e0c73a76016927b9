/*
 * Opens the database, reads stop GACE1 through StopsDatabaseGateway and launches SchedulesActivity
 * for that stop and the current date. The test checks that the header shows the stop's name, then
 * polls until the list's adapter has at least one row. The header is read right after one
 * main-looper idle, while the list needs waitFor because its day loads off the main thread.
 */
package net.garvotia.schedules

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.waitFor
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.schedules.ui.SchedulesActivity
import net.garvotia.stops.data.database.StopsDatabaseGateway
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A stop's timetable for a day opens on that stop, with its day of departures in the list. */
@RunWith(HostRunner::class)
class SchedulesActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun timetableShowsTheStopsDay() {
        AbstractDatabaseGateway.open(context)
        val stop = StopsDatabaseGateway().getStop("1", "1", "GACE1")!!
        // The activity is built from the intent that SchedulesActivity.create makes for the stop
        // and date.
        val activity = Robolectric.buildActivity(SchedulesActivity::class.java, SchedulesActivity.create(context, stop, Date())).setup().get()
        // Delivers the start's main-thread work so the header text is bound.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Gare Centrale", activity.findViewById<TextView>(R.id.headerTitle).text.toString())
        val list = activity.findViewById<se.emilsjolander.stickylistheaders.StickyListHeadersListView>(android.R.id.list)
        // The day loads on the IO thread.
        waitFor { (list.adapter?.count ?: 0) > 0 }
        // Repeats the wait's condition as an assertion once polling ends.
        assertEquals(true, list.adapter.count > 0)
    }
}
