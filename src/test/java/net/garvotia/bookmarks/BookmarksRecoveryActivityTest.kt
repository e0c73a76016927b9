/*
 * Writes the default account's bookmarks file twice, then opens BookmarksRecoveryActivity and
 * checks that it lists two entries, that tapping the second one opens an AlertDialog, and that the
 * dialog's message holds the content of the first write.
 */
package net.garvotia.bookmarks

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import net.garvotia.waitFor
import net.garvotia.HostRunner
import net.garvotia.bookmarks.data.file.BookmarksFileGateway
import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.bookmarks.ui.BookmarksRecoveryActivity
import net.garvotia.settings.data.model.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The recovery screen lists the bookmarks file and its backups, and previews the one tapped. */
@RunWith(HostRunner::class)
class BookmarksRecoveryActivityTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Every record uses the same id and codes; only the name differs, so the preview text shows
     * which write it came from.
     */
    private fun stop(name: String) = BookmarksRecord.StopBookmarkRecord(id = 1, name = name, routeCode = "1", directionCode = "1", stopCode = "GARE")

    @Test
    fun listsTheFileAndItsBackupAndPreviewsTheBackup() {
        val gateway = BookmarksFileGateway()
        // The order of the two writes matters: the test expects the earlier record, "Gare
        // Centrale", to be listed at position 1.
        gateway.write(context, Account.default, BookmarksRecord(stops = mutableListOf(stop("Gare Centrale"))))
        gateway.write(context, Account.default, BookmarksRecord(stops = mutableListOf(stop("Mairie"))))

        val activity = Robolectric.buildActivity(BookmarksRecoveryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(android.R.id.list)
        // The list is waited for, up to 5,000 ms, because it is only shown once loading has
        // finished.
        waitFor(5_000) { list.isShown }
        assertEquals(2, list.adapter!!.itemCount)

        // Without a measure and layout pass the RecyclerView binds no children,
        // findViewHolderForAdapterPosition returns null and the !! fails.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Idling runs the work posted by the click, so the dialog exists when getLatestDialog is
        // called.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message is also passed as the assertion message, so a failure prints the preview
        // that was actually shown.
        assertTrue(message, message.contains("Gare Centrale"))
    }
}
