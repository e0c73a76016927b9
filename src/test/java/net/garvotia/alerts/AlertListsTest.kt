/*
 * Checks three screens that read alerts from the alerts database, plus one share path. Before each
 * test, setUp opens the shared database gateway and inserts two alerts: an instant alert on route
 * 1 that started ten minutes ago, and a forecast on route 2 running from yesterday to tomorrow.
 * After each test, close shuts the gateway. Screens run under Robolectric, and their Compose
 * output is found through an empty compose rule, which attaches to whatever composition the
 * activity or fragment creates.
 */
package net.garvotia.alerts

import net.garvotia.waitFor
import net.garvotia.bookmarksChanged
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Date
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.alerts.data.database.AlertsDatabaseGateway
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.domain.AlertShareController
import net.garvotia.alerts.ui.daily.DailyAlertsActivity
import net.garvotia.alerts.ui.dashboard.DashboardTrafficFragment
import net.garvotia.alerts.ui.history.HistoryAlertsActivity
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.CalendarUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The alert lists read alerts.db: the Traffic tab's dashboard, the history and the daily list. */
@RunWith(HostRunner::class)
class AlertListsTest {

    /**
     * An empty rule sets no content of its own; it queries the compositions created by the
     * launched activities and fragments.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The gateway has to be open before any insert; the After method closes it, so each test
        // opens it afresh.
        AbstractDatabaseGateway.open(context)
        // Started 600_000 ms, that is ten minutes, before now, so its start lies in the past.
        AlertsDatabaseGateway().insert(Alert(
            type = Alert.Type.INSTANT, id = "i1", tag = Alert.Tag.CROWD_HEAVY, summary = "Packed tram at Gare",
            dateStart = Date(System.currentTimeMillis() - 600_000), userName = "Albert",
            entities = listOf(AlertEntity(agencyCode = "1", routeCode = "1", routeLabel = "1", routeColor = "#FF0672D1")),
        ))
        // Runs from one day back to one day ahead, so it is ongoing at test time whatever the
        // hour.
        AlertsDatabaseGateway().insert(Alert(
            type = Alert.Type.FORECAST, id = "f1", title = "Works on line 2", summary = "Line 2 diverted",
            dateStart = CalendarUtils.addDay(Date(), -1), dateEnd = CalendarUtils.addDay(Date(), 1),
            entities = listOf(AlertEntity(agencyCode = "1", routeCode = "2", routeLabel = "2", routeColor = "#FFE2001A")),
        ))
    }

    @After
    fun close() = AbstractDatabaseGateway.close()

    // The lists load on the IO thread and come back through the main looper, which waitUntil alone doesn't run.
    private fun waitForText(text: String) = composeRule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // With substring = true, the text may be part of a longer node text.
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun dashboardShowsLiveAndOngoingAlerts() {
        // A bare FragmentActivity gets a frame whose id matches the add call below, and commitNow
        // attaches the dashboard fragment before the wait starts.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.setContentView(FrameLayout(host).apply { id = R.id.fragmentContentFrame })
        host.supportFragmentManager.beginTransaction().add(R.id.fragmentContentFrame, DashboardTrafficFragment()).commitNow()

        waitForText("Packed tram at Gare")
        // Checked only after the wait, so the load has already come back.
        composeRule.onNodeWithText(context.getString(R.string.ui_traffic_live)).assertExists()
        waitForText("Line 2 diverted")
    }

    @Test
    fun historyListsInstantAlertsOnly() {
        // use closes the scenario and destroys the activity before the After method closes the
        // database.
        ActivityScenario.launch(HistoryAlertsActivity::class.java).use {
            waitForText("Packed tram at Gare")
            // The forecast alert is in the database but must not appear in the history.
            composeRule.onNodeWithText("Line 2 diverted").assertDoesNotExist()
        }
    }

    @Test
    fun dailyListShowsForecastsOfFollowedLines() {
        // Lines followed by hand: with auto-subscription on, the start's bookmark sync would reset them.
        // Set once the start has read the bookmarks (it broadcasts the change), as a user would.
        val read = context.bookmarksChanged()
        // Polls read for at most 5_000 ms.
        waitFor(5_000) { read.get() }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the activity launched next already sees route 2 followed and auto-subscription off.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.settings_trafficNotifications_autoSubscription), false)
            .putStringSet(context.getString(R.string.settings_trafficNotificationRoutes), setOf("2")).apply()
        ActivityScenario.launch(DailyAlertsActivity::class.java).use {
            waitForText("Line 2 diverted")
            // The instant alert on route 1 must stay out of the daily list.
            composeRule.onNodeWithText("Packed tram at Gare").assertDoesNotExist()
        }
    }

    @Test
    fun sharingAnAlertWithoutAStartDateLeavesOutTheDate() {
        // No dateStart is given, so the shared text is just the title and the message joined by a
        // newline.
        val alert = Alert(type = Alert.Type.FORECAST, id = "f2", title = "Lift out of order",
            message = "The lift at Gare Centrale is out of order.",
            entities = listOf(AlertEntity(agencyCode = "1", routeCode = "1", routeLabel = "1", routeColor = "#FF0672D1")))
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        AlertShareController().share(host, alert)

        // The started activity carries the send intent in EXTRA_INTENT; the !! fails the test if
        // it is missing.
        val send = shadowOf(host).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Lift out of order\nThe lift at Gare Centrale is out of order.", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
