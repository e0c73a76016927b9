/*
 * Shows ItineraryBanRoutesDialogFragment for an empty request and a single trip whose only leg is
 * a bus on route "1:12", picks that route and applies. The sheet's target is a bare TripForm
 * fragment, which captures the result Intent.
 * BaseItinerarySettingsDialogFragment.getItineraryRequest then turns that Intent back into a
 * request, and the test checks its banned routes. The sheet's content is queried through Compose,
 * while the apply button is a Button found by walking the dialog's views.
 */
package net.garvotia.itineraries

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.data.model.ItineraryRequest
import net.garvotia.itineraries.ui.settings.BaseItinerarySettingsDialogFragment
import net.garvotia.itineraries.ui.settings.ItineraryBanRoutesDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The trip form's "lines to avoid" sheet, over the routes of the made-up network. */
@RunWith(HostRunner::class)
class ItineraryBanRoutesDialogFragmentTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Host fragment with no view, added by tag only. It just keeps the last Intent delivered to
     * onActivityResult.
     */
    class TripForm : Fragment() {
        var result: Intent? = null
        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            result = data
        }
    }

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun suggestsTheTripsLinesAndReturnsTheLinesPicked() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val form = TripForm()
        activity.supportFragmentManager.beginTransaction().add(form, "form").commitNow()
        val bus12 = Itinerary.Leg(mode = "BUS", routeId = "1:12")
        val trip = Itinerary(legs = listOf(bus12), fare = null)

        val sheet = ItineraryBanRoutesDialogFragment.create(ItineraryRequest(), arrayListOf(trip))
        // TripForm ignores the request code, so the value 4 has no effect on what it records.
        @Suppress("DEPRECATION")
        sheet.setTargetFragment(form, 4)
        sheet.show(activity.supportFragmentManager, "banRoutes")
        shadowOf(Looper.getMainLooper()).idle()
        // Idles the looper inside the wait, so work posted to the main thread runs while the test
        // waits for the route's name to appear.
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText("Les Tanneurs").fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNodeWithText(context.getString(R.string.ui_itineraries_banRoutes_suggestions)).assertExists()
        // The trip's line 12 comes first, under the suggestions title.
        compose.onAllNodesWithText("Les Tanneurs")[0].performClick()
        compose.waitForIdle()

        // The apply button is found by its label, compared without regard to case.
        sheet.requireDialog().window!!.decorView.findButton(context.getString(R.string.ui_apply)).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val request = BaseItinerarySettingsDialogFragment.getItineraryRequest(form.result!!)
        // Picking the suggestion for route "1:12" must yield exactly one banned route, with code
        // "12".
        assertEquals(listOf("12"), request.bannedRoutes.map { it.code })
    }

    /**
     * Depth-first search for a Button whose label equals text, ignoring case.
     */
    private fun View.findButton(text: String): Button {
        if (this is Button && this.text.toString().equals(text, ignoreCase = true)) return this
        if (this is ViewGroup) for (i in 0 until childCount) {
            // A subtree without the button throws, and runCatching swallows that so the search
            // moves on. A match returns from findButton itself, because runCatching is inline.
            runCatching { return getChildAt(i).findButton(text) }
        }
        // Reached when neither this view nor any descendant matched; the caller one level up
        // treats the throw as a miss.
        throw NoSuchElementException(text)
    }
}
