/*
 * Walks the trip tracker's destination choice on StopActivity opened for stop code GACE1, with "1"
 * as both the route and direction arguments. The service is declared unbindable and the location
 * and notification permissions are granted before the activity is built. The test then clicks the
 * screen's tracker action, finds the dialog among the StopFragment's child fragments, passes the
 * onboarding step, waits for destination rows and clicks the last one. It ends by reading the
 * service intent that Robolectric recorded.
 */
package net.garvotia.triptracker

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import net.garvotia.waitFor
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.routes.data.model.TripStop
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.StopActivity
import net.garvotia.triptracker.system.TripTrackerService
import net.garvotia.triptracker.ui.TripTrackerBottomSheetDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** From the stop screen's trip tracker action, the user passes the onboarding, picks a destination stop and the tracker service starts with both stops. */
@RunWith(HostRunner::class)
class TripTrackerDestinationTest {

    private val application: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun choosingADestinationStartsTracking() {
        // bindService returns false for this component, so the screen's binding connects nothing.
        shadowOf(application).declareComponentUnbindable(ComponentName(application, TripTrackerService::class.java))
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val activity: FragmentActivity = Robolectric.buildActivity(StopActivity::class.java, StopActivity.create(application, "1", "1", "GACE1")).setup().get()
        idle()
        activity.findViewById<View>(R.id.actionTripTracker).performClick()
        idle()

        // Both tags must match the ones the screen uses; the !! and the cast fail the test at once
        // if the fragment or the dialog is missing.
        val stopFragment = activity.supportFragmentManager.findFragmentByTag("StopFragment")!!
        val dialog = stopFragment.childFragmentManager.findFragmentByTag("TrackerBottomSheetDialogFragment") as TripTrackerBottomSheetDialogFragment
        dialog.requireView().findViewById<View>(R.id.stepOnboarding).findViewById<View>(android.R.id.button1).performClick()
        val list = dialog.requireView().findViewById<LinearLayout>(android.R.id.list)
        waitFor { list.childCount != 0 }
        assertEquals(View.VISIBLE, dialog.requireView().findViewById<View>(R.id.stepSelection).visibility)
        // The last row is the one the extras check below expects to be Hôpital Nord.
        list.getChildAt(list.childCount - 1).performClick()
        idle()

        // nextStartedService takes the oldest service intent not yet read, so a service started
        // earlier in the test would come first.
        val started = shadowOf(application).nextStartedService
        assertEquals(TripTrackerService::class.java.name, started.component!!.className)
        assertEquals("GACE1", started.getParcelableExtra<Stop>("TripTrackerService.ORIGIN_STOP")!!.stopCode)
        assertEquals("Hôpital Nord", started.getParcelableExtra<TripStop>("TripTrackerService.DESTINATION_STOP")!!.name)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
