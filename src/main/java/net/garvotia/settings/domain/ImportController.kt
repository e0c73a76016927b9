/*
 * Lets the user replace the bookmarks with a record read from a document they pick. Clicking the
 * import preference opens the system open-document picker. If it returns RESULT_OK with a URI, a
 * confirmation dialog is shown, and only the positive button starts the import. The file is parsed
 * as a BookmarksRecord with Gson inside execute, passed to the repository, and a toast reports
 * success or failure.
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.io.FileReader
import net.garvotia.R
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BigToast
import timber.log.Timber

class ImportController(
    settingsFragment: SettingsFragment,
) {
    /**
     * Used for the dialog, the content resolver, the repository and the toasts.
     */
    val context: Context = settingsFragment.requireContext()
    private val lifecycleObserver: LifecycleOwner = settingsFragment.viewLifecycleOwner
    private val resultLauncher: ActivityResultLauncher<Intent> =
        settingsFragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                askImportBookmarks(result.data)
            }
        }

    init {
        val key = settingsFragment.getString(R.string.settings_bookmarks_import)
        // The !! throws if no preference with this key is on the screen.
        val importButton = settingsFragment.findPreference<Preference>(key)!!
        importButton.setOnPreferenceClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            // Any MIME type is accepted, so the picker does not filter out files.
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            resultLauncher.launch(intent)
            true
        }
    }

    private fun askImportBookmarks(intent: Intent?) {
        // If the picker result has no intent or URI, no dialog is shown.
        val uri: Uri = intent?.data ?: return

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.ui_settings_import_dialog_title)
            .setMessage(R.string.ui_settings_import_dialog_text)
            .setPositiveButton(R.string.ui_yes) { _, _ -> importBookmarks(uri) }
            .setNegativeButton(R.string.ui_no) { _, _ -> }
            .show()
    }

    private fun importBookmarks(uri: Uri) {
        val contentResolver = context.contentResolver

        // Opening the file, parsing and storing all run inside the action, so any exception
        // reaches onError and shows the error toast.
        execute(lifecycleObserver, action = {
            val gson = Gson()
            contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                FileReader(pfd.fileDescriptor).use { reader ->
                    val bookmarksRecord = gson.fromJson(reader, BookmarksRecord::class.java)
                    // The parsed record is handed straight to the repository, which stores it.
                    BookmarksRepository().setBookmarksRecord(context, bookmarksRecord)
                }
            }
        }, onSuccess = {
            BigToast.show(context, "✅", R.string.ui_settings_import_success)
        }, onError = { err ->
            Timber.e(err, "Bookmarks import error")
            BigToast.show(context, "🤕", R.string.ui_settings_import_error)
        })
    }
}
