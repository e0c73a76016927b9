package net.garvotia.bookmarks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.core.domain.registerLocalReceiver
import java.util.concurrent.atomic.AtomicBoolean
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.ui.EquipmentActivity
import net.garvotia.home.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/** The Bookmarks tab, the first one MainActivity shows, lists a bookmarked bike station and opens it. */
@RunWith(HostRunner::class)
class BookmarksTabTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun listsTheBookmarkedBikeStationAndOpensItsScreen() {
        AbstractDatabaseGateway.open(context)
        // The app's start reads the bookmarks file into the database (then broadcasts the change);
        // a user bookmarks after that.
        val read = AtomicBoolean()
        context.registerLocalReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = read.set(true)
        }, IntentFilter(BookmarksRepository.ACTION_BOOKMARKS_CHANGED))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val readDeadline = System.currentTimeMillis() + 5000
        while (!read.get() && System.currentTimeMillis() < readDeadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Bookmarked while the tab is shown: the repository's broadcast makes the tab reload.
        val bike = EquipmentsDatabaseGateway().getEquipmentsByKeyword("GARE").first { it.type == Equipment.Type.TYPE_BIKE }
        BookmarksRepository().toggleBookmark(context, bike)

        val list = activity.findViewById<StickyListHeadersListView>(android.R.id.list)
        val deadline = System.currentTimeMillis() + 5000
        while ((list.adapter?.count ?: 0) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list.wrappedList)
        assertEquals(bike.name, row.findViewById<TextView>(R.id.itemTitle).text.toString())

        list.wrappedList.performItemClick(row, 0, 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EquipmentActivity::class.java.name, started.component!!.className)
    }
}
