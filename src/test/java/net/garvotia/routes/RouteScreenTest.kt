/*
 * Renders RouteScreen in a plain ComponentActivity from a hand-built RouteViewState in search
 * mode. The state uses route "1", its first non-null direction for the current date, and that
 * direction's stops read from the database. Stop and alert clicks are caught by the onStopClicked
 * and onAlertClicked lambdas into local variables, which are then compared with the objects passed
 * in. The other callbacks are no-ops, and events is a MutableSharedFlow that never emits.
 */
package net.garvotia.routes

import android.content.Context
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import kotlinx.coroutines.flow.MutableSharedFlow
import net.garvotia.HostRunner
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.NoteItem
import net.garvotia.routes.ui.compose.RouteScreen
import net.garvotia.routes.ui.compose.RouteViewState
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The line screen's sheet: the stops of the direction, the search result, the alert notes. */
@RunWith(HostRunner::class)
class RouteScreenTest {

    /**
     * An empty compose rule launches no activity of its own; it finds the composition that
     * setContent attaches to the Robolectric-built activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun searchModeListsTheFoundStopsAndAnAlertNoteOpensItsAlert() {
        val route = RoutesDatabaseGateway().getRoute("1")
        // getDirections can hold nulls, so they are dropped first; first throws if no direction is
        // left.
        val direction = DirectionsDatabaseGateway().getDirections(Date(), route.id).filterNotNull().first()
        val stops = StopsDatabaseGateway().getStops(direction.id)
        val alert = Alert(type = Alert.Type.INSTANT, title = "Works", message = "Stop moved")
        // Written only by the click lambdas below, so the asserts show which object the screen
        // passed out.
        var clickedStop: Stop? = null
        var clickedAlert: Alert? = null

        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            AzureTheme {
                // filteredStops keeps only stops whose name contains "Gare". With inSearchMode
                // true the screen is expected to list those, not the full stops. The single alert
                // note wraps the alert in an InfoNoteItem whose text is "Stop moved".
                RouteScreen(
                    uiState = RouteViewState(
                        route = route,
                        directions = listOf(direction),
                        selectedDirection = direction,
                        stops = stops,
                        filteredStops = stops.filter { it.name.contains("Gare") },
                        inSearchMode = true,
                        alertNotes = listOf(NoteItem.InfoNoteItem(null, "Stop moved", false, alert)),
                    ),
                    events = MutableSharedFlow(),
                    windowSize = WindowWidthSizeClass.Compact,
                    navigationMenuItems = emptyList(),
                    onNavigationIconClick = {},
                    onDirectionSelected = {},
                    onStopClicked = { clickedStop = it },
                    onAlertClicked = { clickedAlert = it },
                    onSearch = {},
                    onSearchFocus = {},
                    onSearchBlur = {},
                )
            }
        }

        // A stop that does not match the filter must not be shown in search mode.
        compose.onNodeWithText("Parc des Lilas").assertDoesNotExist()
        // Searches the unmerged tree, so the name is matched as its own text node even if its row
        // merges its children's semantics.
        compose.onNodeWithText("Gare Centrale", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("Stop moved").performClick()
        // The note's click must give back the very alert held in the note.
        assertEquals(alert, clickedAlert)
        compose.onNodeWithText("Gare Centrale", useUnmergedTree = true).performClick()
        // The stop code identifies the clicked stop as the one named in the filtered list.
        assertEquals("GACE1", clickedStop?.stopCode)
    }
}
