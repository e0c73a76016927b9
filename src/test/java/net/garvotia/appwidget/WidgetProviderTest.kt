/*
 * Drives WidgetProvider the way a launcher does: each test gets a widget id from Robolectric's
 * shadow AppWidgetManager, stores through WidgetManager what the configuration step would store,
 * then sends an update broadcast and reads back the view the provider pushed for that id. The
 * database gateways are opened before each test and closed after it, so the stop and bookmark
 * lookups made during setup and by the provider have a database to read.
 */
package net.garvotia.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.appwidget.domain.WidgetManager
import net.garvotia.appwidget.ui.WidgetProvider
import net.garvotia.bookmarks.data.database.StopBookmarksDatabaseGateway
import net.garvotia.bookmarks.data.model.StopBookmarkRaw
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.stops.data.database.StopsDatabaseGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The home-screen widget as the system drives it: an update broadcast for a widget id. */
@RunWith(HostRunner::class)
class WidgetProviderTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Used both directly, for widget options, and through shadowOf, which creates widget ids and
     * returns the view last applied to an id.
     */
    private val appWidgetManager = AppWidgetManager.getInstance(context)

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    /**
     * Targets the broadcast at WidgetProvider with a one-element id array, so only this widget is
     * updated, then returns the view built from whatever the provider last applied to that id.
     */
    private fun update(id: Int): View {
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, WidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        // Fifty rounds of idling the main looper with 10 ms sleeps give work posted back to the
        // main thread about half a second to land before the view is read.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return shadowOf(appWidgetManager).getViewFor(id)
    }

    @Test
    fun aStopWidgetShowsTheStopItsDirectionAndNextDepartures() {
        // Stored as WidgetConfigureActivity stores it: line 1 towards Hôpital Nord at Parc des Lilas.
        val stop = StopsDatabaseGateway().getStop("1", "1", "PALI1")!!
        // The returned bookmark's bookmarkableId is what the stop widget info at 59 refers to; the
        // !! fails the test here if nothing was stored.
        val bookmark = StopBookmarksDatabaseGateway().addBookmark(stop)!!
        val id = shadowOf(appWidgetManager).createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        // As a launcher sizes it: the times shown are as many as its width holds.
        appWidgetManager.updateAppWidgetOptions(id, android.os.Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) })
        // Both saves are needed for this setup: the first ties the widget id to the bookmark, the
        // second stores the same three codes that getStop was given.
        WidgetManager(context).saveWidgetInfo(id, bookmark)
        WidgetManager(context).saveStopWidgetInfo(id, StopBookmarkRaw(bookmark.bookmarkableId, "1", "1", "PALI1"))

        val view = update(id)
        assertEquals("Parc des Lilas", view.findViewById<TextView>(R.id.itemTitle).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.itemDescription).text.contains("Hôpital Nord"))
        // contains with the regex accepts any time of the form digit, colon, two digits, so both
        // "8:05" and "18:05" match.
        assertTrue(view.findViewById<TextView>(R.id.itemTime).text.contains(Regex("\\d:\\d\\d")))
    }

    @Test
    fun aWidgetWithoutBookmarkShowsThatItsConfigurationIsLost() {
        // No widget info is saved for this id, so the provider finds no bookmark for it.
        val id = shadowOf(appWidgetManager).createWidget(WidgetProvider::class.java, R.layout.widget_layout)

        val view = update(id)
        assertEquals("Widget not set up", view.findViewById<TextView>(R.id.itemTitle).text.toString())
        // The error state hides the description row instead of leaving it empty.
        assertEquals(View.GONE, view.findViewById<View>(R.id.itemDescription).visibility)
    }
}
