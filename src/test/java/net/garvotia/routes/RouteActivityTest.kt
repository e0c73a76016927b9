package net.garvotia.routes

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.routes.ui.RouteActivity
import net.garvotia.stops.ui.StopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The line screen opened by RouteActivity.create(context, routeCode), over the made-up network. */
@RunWith(HostRunner::class)
class RouteActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun lineByCodeShowsItsDirectionAndStopsAndATapOpensTheStop() {
        ActivityScenario.launch<RouteActivity>(RouteActivity.create(context, "1")).use { scenario ->
            // Line 1 towards Hôpital Nord starts at Parc des Lilas.
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("Parc des Lilas").fetchSemanticsNodes().isNotEmpty()
            }
            // The peek (the direction picker) is subcomposed twice by the sheet: once measured, once shown.
            compose.onAllNodesWithText("Hôpital Nord", substring = true).onFirst().assertExists()

            compose.onAllNodesWithText("Parc des Lilas")[0].performClick()
            scenario.onActivity {
                assertEquals(StopActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
            }
        }
    }

    @Test
    fun anUnknownLineCodeLeavesTheScreenEmpty() {
        ActivityScenario.launch<RouteActivity>(RouteActivity.create(context, "ZZ")).use { scenario ->
            compose.waitForIdle()
            assertEquals(0, compose.onAllNodesWithText("Parc des Lilas").fetchSemanticsNodes().size)
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
    }
}
