/*
 * Tests the service-day calendar dialog for route 1 on a fixed noon. The test opens the shared
 * database on the host activity and shows the dialog there. It then checks that the day label
 * matches DateUtils' formatting, that the next and previous buttons move the month away and back,
 * and that the positive button hands the date to the host. The database must be opened before the
 * dialog is shown, because the dialog's service days load from it; close runs after each test.
 */
package net.garvotia.routes

import android.content.DialogInterface
import android.os.Looper
import android.text.format.DateUtils
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import java.util.Calendar
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.routes.ui.CalendarServiceDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(HostRunner::class)
class CalendarServiceDialogTest {

    /**
     * Implements the dialog's callback so the date chosen by the positive button can be read back
     * after the click.
     */
    class Host : FragmentActivity(), CalendarServiceDialog.Callback {
        /**
         * Stays null until the dialog calls onDateSelected.
         */
        var picked: Date? = null
        override fun onDateSelected(date: Date) {
            picked = date
        }
    }

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun showsTheDayAndMonthBrowsesMonthsAndGivesTheDateBack() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        AbstractDatabaseGateway.open(host)
        // set only fixes year to minute, so seconds and milliseconds come from the current time.
        // The final equality therefore holds only if the dialog returns the exact instant it was
        // given.
        val day = Calendar.getInstance().apply { set(2026, Calendar.MARCH, 14, 12, 0) }.time

        // Line 1 (route id 1) of the made-up network; its service days load in the background.
        CalendarServiceDialog.create(1L, day).show(host.supportFragmentManager, "CalendarServiceDialog")
        // Runs the queued fragment transaction and main-thread work, so the dialog exists before
        // it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        // Same tag as the one passed to show.
        val dialog = (host.supportFragmentManager.findFragmentByTag("CalendarServiceDialog") as CalendarServiceDialog)
            .dialog as AlertDialog

        val label = dialog.findViewById<TextView>(R.id.calendarLabelDay)!!
        val month = dialog.findViewById<TextView>(R.id.calendarLabelMonth)!!
        // Both sides are lower-cased, so only the text of the weekday, day and month must match,
        // not their casing.
        assertEquals(DateUtils.formatDateTime(host, day.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL).lowercase(), label.text.toString().lowercase())
        // Kept so the return from the next month can be compared with the starting month.
        val march = month.text.toString()

        // Next must change the month text and Previous must restore it, so browsing is reversible.
        dialog.findViewById<android.view.View>(R.id.calendarButtonNext)!!.performClick()
        assertNotEquals(march, month.text.toString())
        dialog.findViewById<android.view.View>(R.id.calendarButtonPrevious)!!.performClick()
        assertEquals(march, month.text.toString())

        // Idling after the click delivers any main-thread work the click queues before picked is
        // read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(day, host.picked)
    }
}
