/*
 * Checks RouteAdapter over the routes cursor from RoutesDatabaseGateway against that gateway's own
 * route list. Rows and sticky headers are rendered into a bare FrameLayout and read back through
 * their text views and content description. The database is opened before each test and closed
 * after it.
 */
package net.garvotia.routes

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.ui.RouteAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The routes list of the Routes tab: every line of the database, grouped under its type. */
@RunWith(HostRunner::class)
class RouteAdapterTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun open() = AbstractDatabaseGateway.open(context)

    @After
    fun close() = AbstractDatabaseGateway.close()

    @Test
    fun listsEveryLineWithItsHeadsignsUnderItsTypeHeader() {
        // The cursor comes from one gateway instance and the expected size from another, so the
        // adapter must show every route the gateway lists.
        val adapter = RouteAdapter(context, RoutesDatabaseGateway().cursor)
        val parent = FrameLayout(context)

        assertEquals(RoutesDatabaseGateway().routes.size, adapter.count)
        // A null convertView makes the adapter build a new row for position 0.
        val row = adapter.getView(0, null, parent)
        assertEquals("Parc des Lilas", row.findViewById<TextView>(R.id.itemFirstLine).text.toString())
        assertEquals("Hôpital Nord", row.findViewById<TextView>(R.id.itemSecondLine).text.toString())
        assertEquals("Line 1, Parc des Lilas, Hôpital Nord.", row.contentDescription)
        assertEquals("Tramway", (adapter.getHeaderView(0, null, parent) as TextView).text.toString())

        // Finds the first position whose header id is 3. first throws if none has it, which fails
        // the test.
        val bus = (0 until adapter.count).first { adapter.getHeaderId(it) == 3L }
        assertEquals("Bus", (adapter.getHeaderView(bus, null, parent) as TextView).text.toString())
    }
}
