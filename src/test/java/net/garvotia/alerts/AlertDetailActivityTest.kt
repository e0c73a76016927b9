/*
 * Opens AlertDetailActivity on a forecast alert with one route entity, with the database open for
 * the test's duration. It first checks the alert's title and message. It then waits for the
 * comments section's network error text, the same string ErrorUtils maps from an
 * UnknownHostException. Finally it types into the node tagged "comment", taps the one tagged
 * "send" and requires the typed text to remain once the send node is present again.
 */
package net.garvotia.alerts

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.ui.AlertDetailActivity
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.ErrorUtils
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class AlertDetailActivityTest {

    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    /**
     * The alert opened from a notification shows its text; with no back-end to reach, the comments
     * say so and a typed comment stays in the field after the failed send.
     */
    @Test
    fun alertShowsWithCommentsErrorAndKeepsAnUnsentComment() {
        // A FORECAST alert with a title, a verified source and one route entity, built in memory
        // and passed to the activity rather than read from the database.
        val alert = Alert(
            type = Alert.Type.FORECAST,
            id = "f1",
            title = "Works at Gare Centrale",
            message = "Line 1 is diverted until Friday.",
            dateStart = Date(),
            sourceLabel = "Garvotia",
            sourceVerified = true,
            entities = listOf(AlertEntity(routeCode = "1", routeLabel = "1", routeColor = "#FF0672D1")),
        )
        // AlertDetailActivity.create builds the launch intent that carries the alert.
        ActivityScenario.launch<AlertDetailActivity>(AlertDetailActivity.create(context, alert)).use {
            composeRule.onNodeWithText("Works at Gare Centrale", substring = true).assertExists()
            composeRule.onNodeWithText("Line 1 is diverted until Friday.").assertExists()

            // The expected text is derived through the app's own mapping for UnknownHostException,
            // so it follows any change of wording.
            val noNetwork = context.getString(ErrorUtils.getNetworkErrorMessage(java.net.UnknownHostException()))
            // Loading the comments fails asynchronously, so the test polls for up to 20 seconds
            // for the error text.
            composeRule.waitUntil(20_000) {
                composeRule.onAllNodesWithText(noNetwork).fetchSemanticsNodes().isNotEmpty()
            }

            composeRule.onNodeWithTag("comment").performTextInput("Still diverted today")
            composeRule.onNodeWithTag("send").performClick()
            // The test waits until a node tagged "send" exists again before checking that the
            // field still holds the text.
            composeRule.waitUntil(20_000) {
                composeRule.onAllNodesWithTag("send").fetchSemanticsNodes().isNotEmpty()
            }
            composeRule.onNodeWithText("Still diverted today").assertExists()
        }
    }
}
