/*
 * Opens TrafficPostActivity for line "1" and one of its directions read from the database, finds
 * the post sheet by its tag and drives it through its callbacks rather than its views. Choosing a
 * tag group and then the INCIDENT tag comes first. An empty message must start no service. A real
 * message must start AlertPostService with an alert carrying the text, the tag and one entity for
 * the line and direction.
 */
package net.garvotia.alerts

import android.content.Context
import android.os.Looper
import androidx.core.os.BundleCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.system.AlertPostService
import net.garvotia.alerts.ui.post.TagGroupTrafficView
import net.garvotia.alerts.ui.post.TrafficPostActivity
import net.garvotia.alerts.ui.post.TrafficPostBottomSheetDialogFragment
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Posting a report from a line and direction: the sheet hands the alert to AlertPostService. */
@RunWith(HostRunner::class)
class TrafficPostTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun incidentNeedsAMessageThenIsSentWithItsLine() {
        // The route and its directions come from the database opened before the test.
        val route = RoutesDatabaseGateway().getRoute("1")
        // Directions are looked up for the current date; null entries are dropped and the first
        // remaining one is used.
        val direction = DirectionsDatabaseGateway().getDirections(Date(), route.id).filterNotNull().first()
        ActivityScenario.launch<TrafficPostActivity>(TrafficPostActivity.create(context, route, direction)).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val sheet = activity.supportFragmentManager
                    .findFragmentByTag("TrafficPostBottomSheetDialogFragment") as TrafficPostBottomSheetDialogFragment
                // The tag group is chosen before the tag, as the sheet's flow goes.
                sheet.onTagGroupSelected(TagGroupTrafficView.TagGroup.OUTAGE)
                sheet.onTagSelected(Alert.Tag.INCIDENT)

                // An incident without a message is refused.
                sheet.onSend("")
                // nextStartedService returns null when no service intent has been recorded, so the
                // empty message started nothing.
                assertNull(shadowOf(activity).nextStartedService)

                sheet.onSend("Tram stopped, power cut")
                // nextStartedService removes the recorded intent, so each call reads the next
                // start.
                val service = shadowOf(activity).nextStartedService
                assertEquals(AlertPostService::class.java.name, service.component!!.className)
                // BundleCompat reads the alert extra by key with an explicit class.
                val alert = BundleCompat.getParcelable(service.extras!!, "AlertPostService.ALERT", Alert::class.java)!!
                assertEquals("Tram stopped, power cut", alert.message)
                assertEquals(Alert.Tag.INCIDENT, alert.tag)
                // The alert has exactly one entity, pairing route code "1" with the chosen
                // direction's code.
                assertEquals(listOf("1" to direction.code), alert.entities!!.map { it.routeCode to it.directionCode })
            }
        }
    }
}
