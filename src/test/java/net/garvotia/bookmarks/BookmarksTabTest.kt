package net.garvotia.bookmarks

import android.content.Context
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.waitFor
import net.garvotia.bookmarksChanged
import net.garvotia.HostRunner
import net.garvotia.R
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
        val read = context.bookmarksChanged()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The bookmark is added only after the startup read has ended, as the comment above
        // describes.
        waitFor(5_000) { read.get() }
        // Bookmarked while the tab is shown: the repository's broadcast makes the tab reload.
        val bike = EquipmentsDatabaseGateway().getEquipmentsByKeyword("GARE").first { it.type == Equipment.Type.TYPE_BIKE }
        BookmarksRepository().toggleBookmark(context, bike)

        val list = activity.findViewById<StickyListHeadersListView>(android.R.id.list)
        // The tab reloads after the broadcast, not during the toggle, so the list is polled for up
        // to 5 s.
        waitFor(5_000) { (list.adapter?.count ?: 0) != 0 }
        assertEquals(1, list.adapter.count)
        // A null convertView makes the adapter build a new row for position 0.
        val row = list.adapter.getView(0, null, list.wrappedList)
        assertEquals(bike.name, row.findViewById<TextView>(R.id.itemTitle).text.toString())

        // Clicks go to the ListView wrapped inside the sticky-header view, where the item click
        // listener is attached.
        list.wrappedList.performItemClick(row, 0, 0)
        // nextStartedActivity is the intent of the activity that the click started.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EquipmentActivity::class.java.name, started.component!!.className)
    }
}
