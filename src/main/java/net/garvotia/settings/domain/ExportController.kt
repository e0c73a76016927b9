/*
 * Lets the user save all bookmarks as a JSON document at a place they choose. Clicking the export
 * preference opens the system create-document picker with a suggested file name. If the picker
 * returns RESULT_OK, the returned URI is opened for writing and the bookmarks record is serialized
 * into it with Gson inside execute, which shows a success or error toast. The constructor reads
 * viewLifecycleOwner and registers the result launcher, so the controller has to be built after
 * the fragment's view exists and before the fragment is started.
 */
package net.garvotia.settings.domain

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.LifecycleOwner
import androidx.preference.Preference
import com.google.gson.Gson
import java.io.FileWriter
import net.garvotia.R
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BigToast
import timber.log.Timber

class ExportController(
    settingsFragment: SettingsFragment,
) {
    private val context: Context = settingsFragment.requireContext()
    private val lifecycleObserver: LifecycleOwner = settingsFragment.viewLifecycleOwner
    /**
     * The callback ignores cancelled or failed picker results, so only a confirmed destination
     * reaches exportBookmarks.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        settingsFragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                exportBookmarks(result.data)
            }
        }

    init {
        val key = settingsFragment.getString(R.string.settings_bookmarks_export)
        // The !! throws if the preference screen has no preference with this key.
        val exportButton = settingsFragment.findPreference<Preference>(key)!!
        exportButton.setOnPreferenceClickListener {
            val bookmarksName = settingsFragment.getString(R.string.ui_settings_bookmarks_title).lowercase()

            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // The suggested name is the lowercased bookmarks title plus ".nao", so a title of
            // "Bookmarks" gives "bookmarks.nao".
            intent.putExtra(Intent.EXTRA_TITLE, "$bookmarksName.nao")

            resultLauncher.launch(intent)
            // Returning true marks the click as handled.
            true
        }
    }

    private fun exportBookmarks(intent: Intent?) {
        // If the result has no intent or no URI, nothing is exported.
        val uri: Uri = intent?.data ?: return

        val contentResolver = context.contentResolver

        // The write runs inside the action, so a failure in the repository, in opening the file or
        // in Gson goes to onError instead of escaping.
        execute(lifecycleObserver, action = {
            val gson = Gson()
            val bookmarksRecord = BookmarksRepository().getBookmarksRecord(context)
            contentResolver.openFileDescriptor(uri, "w")?.use { pfd ->
                FileWriter(pfd.fileDescriptor).use { out -> gson.toJson(bookmarksRecord, out) }
            }
        }, onSuccess = {
            BigToast.show(context, "✅", R.string.ui_settings_export_success)
        }, onError = { err ->
            Timber.e(err, "Bookmarks export error")
            BigToast.show(context, "🤕", R.string.ui_settings_import_error)
        })
    }
}
