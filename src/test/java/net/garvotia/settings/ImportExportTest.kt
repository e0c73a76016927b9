/*
 * Exports bookmarks to a cache file through the settings screen, removes the bookmark, then
 * imports the file back and checks that the bookmark returns. pick clicks a preference, takes the
 * document-picker intent the activity started, checks its action and answers RESULT_OK with the
 * file's Uri, so no real picker runs. Every wait goes through idleUntil, so a condition still
 * false after 5 seconds fails the test.
 */
package net.garvotia.settings

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.test.core.app.ApplicationProvider
import java.io.File
import net.garvotia.waitFor
import net.garvotia.bookmarksChanged
import net.garvotia.HostRunner
import net.garvotia.R
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.settings.domain.SettingsFragment
import net.garvotia.settings.ui.SettingsActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Export then import from the settings screen: the file picker's answer is the file the test names. */
@RunWith(HostRunner::class)
class ImportExportTest {

    @After
    fun tearDown() = AbstractDatabaseGateway.close()

    /**
     * waitFor bounds the wait at 5 000 ms; the assertion afterwards turns a timeout into a
     * failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        waitFor(5_000, condition)
        assertTrue(condition())
    }

    @Test
    fun anExportedFileImportedBackRestoresTheBookmark() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AbstractDatabaseGateway.open(context)
        val read = context.bookmarksChanged()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The start reads the account's bookmarks file into the database: bookmark after it.
        idleUntil { read.get() }
        val repository = BookmarksRepository()
        // The first bike among equipments matching "GARE"; first throws if there is none.
        val bike = EquipmentsDatabaseGateway().getEquipmentsByKeyword("GARE").first { it.type == Equipment.Type.TYPE_BIKE }
        // true means the toggle added the bookmark rather than removing one.
        assertTrue(repository.toggleBookmark(context, bike))
        val fragment = activity.supportFragmentManager.findFragmentByTag("SettingsFragment") as SettingsFragment
        // Deleted and recreated empty, so the export check below cannot pass on content left by an
        // earlier run.
        val file = File(context.cacheDir, "bookmarks.nao").apply { delete(); createNewFile() }

        // Preferences are found by keys from string resources, and the picker's intent action must
        // match the one expected for export or import.
        fun pick(key: Int, action: String) {
            fragment.findPreference<Preference>(activity.getString(key))!!.performClick()
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertTrue(picker.intent.action == action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }

        pick(R.string.settings_bookmarks_export, Intent.ACTION_CREATE_DOCUMENT)
        // The export must write the bike's id under the equipmentId key, for example
        // "equipmentId":42 for a bike with id 42.
        idleUntil { file.readText().contains("\"equipmentId\":${bike.id}") }

        // A second toggle removes the bookmark, so only the import can bring it back.
        repository.toggleBookmark(context, bike)
        assertFalse(repository.isBookmarked(bike))

        pick(R.string.settings_bookmarks_import, Intent.ACTION_OPEN_DOCUMENT)
        // The import asks for confirmation in a dialog before applying the file; the positive
        // button accepts it.
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { repository.isBookmarked(bike) }
    }
}
