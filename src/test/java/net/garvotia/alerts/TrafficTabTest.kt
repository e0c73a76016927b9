/*
 * Inserts one INSTANT alert on line "1", started ten minutes before now, into the database, then
 * opens MainActivity on its Traffic tab. The test waits for the alert's summary text, checks that
 * the fragment tagged "TrafficFragment" is a TrafficFragment, and taps the floating button. The
 * started intent must target TrafficPostActivity.
 */
package net.garvotia.alerts

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.ui.post.TrafficPostActivity
import net.garvotia.home.ui.MainActivity
import net.garvotia.routes.ui.TrafficFragment
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Traffic tab of the main screen: the alerts of every line, and the button to post one. */
@RunWith(HostRunner::class)
class TrafficTabTest {

    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AbstractDatabaseGateway.open(context)
        // The alert is inserted before launch, so the tab finds it on its first load. A start
        // 600,000 ms (ten minutes) ago makes it a current alert.
        AlertsDatabaseGateway().insert(Alert(
            type = Alert.Type.INSTANT, id = "i1", tag = Alert.Tag.DELAY_HEAVY, summary = "Tram 1 late at Gare",
            dateStart = Date(System.currentTimeMillis() - 600_000),
            entities = listOf(AlertEntity(agencyCode = "1", routeCode = "1", routeLabel = "1", routeColor = "#FF0672D1")),
        ))
    }

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun trafficTabShowsAlertsAndPostButtonOpensThePostSheet() {
        // createForAlerts builds the intent that opens the main screen on the Traffic tab.
        ActivityScenario.launch<MainActivity>(MainActivity.createForAlerts(context)).use { scenario ->
            composeRule.waitUntil(20_000) {
                composeRule.onAllNodesWithText("Tram 1 late at Gare").fetchSemanticsNodes().isNotEmpty()
            }
            scenario.onActivity { activity ->
                assertEquals(TrafficFragment::class.java,
                    activity.supportFragmentManager.findFragmentByTag("TrafficFragment")!!.javaClass)
                // Robolectric records the intent started by the click without launching it, so
                // nextStartedActivity returns it for inspection.
                activity.findViewById<FloatingActionButton>(R.id.fab).performClick()
                assertEquals(TrafficPostActivity::class.java.name,
                    shadowOf(activity).nextStartedActivity.component!!.className)
            }
        }
    }
}
