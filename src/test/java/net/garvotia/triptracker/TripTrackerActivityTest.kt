/*
 * Starts TripTrackerService with a trip from a stop in the database to the last stop of its
 * direction. It registers that service's binder as the result of binding, then opens
 * TripTrackerActivity and checks the destination it shows. A second test checks that
 * MaterialButtonGroup squares the inner corners of buttons added in code.
 */
package net.garvotia.triptracker

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.ContextThemeWrapper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.AbsoluteCornerSize
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.ui.MaterialButtonGroup
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.triptracker.data.database.TripsDatabaseGateway
import net.garvotia.triptracker.system.TripTrackerService
import net.garvotia.triptracker.ui.TripTrackerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The trip tracker screen, opened from the notification while a trip is tracked, binds to the running service and shows the destination of the trip. */
@RunWith(HostRunner::class)
class TripTrackerActivityTest {

    private val application: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun screenShowsTheTrackedTrip() {
        val origin = StopsDatabaseGateway().getStop("1", "1", "GACE1")!!
        // The last stop of the origin's direction is used as the destination.
        val destination = TripsDatabaseGateway().getStops(origin.directionId).last()
        // startCommand(0, 1) delivers the start intent with flags 0 and start id 1, so the trip is
        // tracked before anything binds.
        val service = Robolectric.buildService(TripTrackerService::class.java, TripTrackerService.create(application, origin, destination))
            .create().startCommand(0, 1).get()
        val intent = Intent(application, TripTrackerService::class.java)
        // Robolectric then hands this running service's binder to any bind with a matching intent,
        // as binding to a started service would.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(application, TripTrackerService::class.java), service.onBind(intent))

        val activity = Robolectric.buildActivity(TripTrackerActivity::class.java, Intent(application, TripTrackerActivity::class.java)).setup().get()
        // Idles the main looper so the connection callback and the first screen update run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()

        // Before departure the title shows the waiting text, and the destination shows the last
        // stop's name.
        assertEquals(application.getString(R.string.ui_tripTracker_waiting_departure), activity.findViewById<TextView>(R.id.tripTracker_destination_title).text.toString())
        assertEquals("Hôpital Nord", activity.findViewById<TextView>(R.id.tripTracker_destination).text.toString())
    }

    /** The actions' button group squares the inner corners of buttons added in code, at any index, as it does for its layout's. */
    @Test
    fun buttonsAddedInCodeToTheActionGroupAreShaped() {
        // The buttons take their shape from the theme, so they are built with the app theme.
        val context = ContextThemeWrapper(application, R.style.Theme_Garvotia)
        val group = MaterialButtonGroup(context)
        val last = MaterialButton(context)
        val first = MaterialButton(context)
        group.addView(last)
        // first is inserted at index 0 after last was added, so the order is first, then last.
        group.addView(first, 0)
        // The corners are checked after a measure pass.
        group.measure(0, 0)

        // A zero corner on first's right and on last's left means the two inner corners facing
        // each other are square.
        assertEquals(AbsoluteCornerSize(0f), first.shapeAppearanceModel.topRightCornerSize)
        assertEquals(AbsoluteCornerSize(0f), last.shapeAppearanceModel.topLeftCornerSize)
    }
}
