/*
 * Launches WidgetConfigureActivity with an APPWIDGET_CONFIGURE intent carrying a widget id, with
 * the database open. In the first test a stop is bookmarked and a widget is registered through the
 * shadow of AppWidgetManager. Tapping the stop's row must finish the activity with RESULT_OK and
 * the same id, and WidgetManager must then hold the route and stop code for that id. The second
 * test adds no bookmark and expects the empty-state text.
 */
package net.garvotia.appwidget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.appwidget.domain.WidgetManager
import net.garvotia.appwidget.ui.WidgetConfigureActivity
import net.garvotia.appwidget.ui.WidgetProvider
import net.garvotia.bookmarks.data.database.StopBookmarksDatabaseGateway
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.stops.data.database.StopsDatabaseGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Choosing the bookmark of a new widget, as the widget host starts it (APPWIDGET_CONFIGURE). */
@RunWith(HostRunner::class)
class WidgetConfigureActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    /**
     * The configure intent names the activity explicitly and carries the widget id under
     * EXTRA_APPWIDGET_ID.
     */
    private fun configure(id: Int) = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setClass(context, WidgetConfigureActivity::class.java)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)

    @Test
    fun pickingAStopBookmarkConfiguresTheWidget() {
        // The stop is read from the database and bookmarked, so the picker has a row to show.
        StopBookmarksDatabaseGateway().addBookmark(StopsDatabaseGateway().getStop("1", "1", "PALI1")!!)
        // The shadow registers a widget for WidgetProvider with its layout and returns the new
        // widget id.
        val id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider::class.java, R.layout.widget_layout)

        // Launched for a result, so the result code and data set on finishing can be read.
        ActivityScenario.launchActivityForResult<WidgetConfigureActivity>(configure(id)).use { scenario ->
            compose.onNodeWithText("Parc des Lilas").performClick()
            // The click's coroutine starts on the main looper (which waitUntil alone doesn't run),
            // saves the stop and finishes the activity on the IO thread.
            compose.waitUntil(5_000) {
                // Idled inside the condition on each poll, so the click's coroutine and its
                // follow-up work on the main looper keep advancing.
                shadowOf(Looper.getMainLooper()).idle()
                var finishing = false
                scenario.onActivity { finishing = it.isFinishing }
                finishing
            }

            // The result must be RESULT_OK and carry back the same widget id; -1 is only the
            // default when the extra is missing.
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
            // The saved configuration is looked up by widget id: route "1", stop "PALI1".
            assertEquals("1", WidgetManager(context).getRouteCode(id))
            assertEquals("PALI1", WidgetManager(context).getStopCode(id))
        }
    }

    @Test
    fun withoutBookmarksItSaysSo() {
        // No bookmark is added in this test, so the picker shows its empty message; any id serves
        // here, and 7 is not registered as a widget.
        ActivityScenario.launch<WidgetConfigureActivity>(configure(7)).use {
            compose.onNodeWithText("No bookmarks yet").assertExists()
        }
    }
}
