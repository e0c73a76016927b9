/*
 * Lists bookmark backup files for the signed-in or stored primary account, shows the chosen file's
 * groups, places, equipments and stops in a dialog, and after two confirmations replaces the
 * current bookmarks with that file. Work runs through execute: load fills the adapter via
 * onSuccess, and recoverBookmarks calls load again from onCompleted so the list is rebuilt after
 * each recovery attempt. Both paths hide the list and show the progress view before starting, and
 * onSuccess swaps them back.
 */
package net.garvotia.bookmarks.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import net.garvotia.R
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.file.BookmarksFileGateway
import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.core.domain.bind
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BaseActivity
import net.garvotia.settings.data.model.Account
import net.garvotia.settings.domain.AccountManager
import timber.log.Timber

class BookmarksRecoveryActivity : BaseActivity() {
    /**
     * Assigned in onCreate before load runs, so it must stay initialised ahead of the first load
     * call.
     */
    private lateinit var accountManager: AccountManager

    private val recyclerView by bind<RecyclerView>(android.R.id.list)
    private val progressBar by bind<View>(android.R.id.progress)

    private lateinit var bookmarksRecoveryAdapter: BookmarksRecoveryAdapter

    private val bookmarksRecovery = BookmarksRepository()

    private val bookmarksFileGateway = BookmarksFileGateway()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmarks_recovery)

        // The non-null assertion throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        accountManager = AccountManager(this)

        // List + Adapter
        bookmarksRecoveryAdapter = BookmarksRecoveryAdapter(layoutInflater,
            object : BookmarksRecoveryAdapter.Callback {
                override fun onItemClicked(item: File) {
                    displayBookmark(item)
                }
            }
        )
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = bookmarksRecoveryAdapter

        // Called only after the adapter is attached, because onSuccess pushes results into
        // bookmarksRecoveryAdapter.
        load()
    }

    private fun load() {
        recyclerView.isVisible = false
        progressBar.isVisible = true

        execute(
            block = {
                // Fall back to the stored primary account when sign-in fails
                val primaryAccount = try {
                    accountManager.signInWithPrimaryAccount()
                } catch (e: Throwable) {
                    Timber.w("load ${e.message}")
                    accountManager.getPrimaryAccount()
                }

                if (!primaryAccount.isDefault) {
                    bookmarksFileGateway.list(this, primaryAccount) + bookmarksFileGateway.list(this, Account.default)
                } else {
                    bookmarksFileGateway.list(this, primaryAccount)
                }
            },
            onSuccess = ::onSuccess,
            onError = ::onError
        )
    }


    private fun displayBookmark(file: File) {
        Timber.d("displayBookmark $file")
        try {
            // Any read or JSON parse failure here, or a field access on the parsed record, lands
            // in the catch below, which shows an error dialog with no recover button.
            val bookmarksRecord = Gson().fromJson(InputStreamReader(FileInputStream(file)), BookmarksRecord::class.java)
            Timber.v("> $bookmarksRecord")

            // Four headings, each followed by its bullet lines; an empty section joins to an empty
            // string, leaving the heading above a blank line.
            val message = listOf(
                "Groupes",
                bookmarksRecord.groups.joinToString("\n") {"\t• " + it.name },
                "\nLieux",
                bookmarksRecord.places.joinToString("\n") {"\t• " + it.equipmentName },
                "\nBicloos / Parkings",
                bookmarksRecord.equipments.joinToString("\n") {"\t• " + it.equipmentName },
                "\nArrêts",
                bookmarksRecord.stops.joinToString("\n") {"\t• ${it.routeCode} ${it.name} (${it.directionCode})" }
            ).joinToString("\n")

            MaterialAlertDialogBuilder(this)
                .setTitle("Récupération de favoris")
                .setMessage(message)
                .setPositiveButton("Récupérer") { _, _ -> onRecoverBookmarksClick(file) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .show()
        } catch (e: Throwable) {
            Timber.e(e, "> ${e.message}")
            MaterialAlertDialogBuilder(this)
                .setTitle("Récupération de favoris ")
                .setMessage("Impossible de récupérer le contenu.\n${e.message}")
                .setNegativeButton(android.R.string.cancel) { _, _ -> }
                .show()
        }
    }

    /**
     * Second confirmation step, since recoverBookmarks overwrites the current bookmarks with no
     * further prompt.
     */
    private fun onRecoverBookmarksClick(file: File) {
        Timber.d("onRecoverBookmarksClick $file")
        MaterialAlertDialogBuilder(this)
            .setTitle("Remplacer les favoris ?")
            .setMessage("Les favoris actuels seront remplacés par ceux sélectionnés.")
            .setPositiveButton("Continuer") { _, _ -> recoverBookmarks(file) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    /**
     * Unlike load, sign-in here has no fallback to the stored account, so a sign-in failure
     * reaches onError and shows the dialog.
     */
    private fun recoverBookmarks(file: File) {
        Timber.d("recoverBookmarks $file")
        recyclerView.isVisible = false
        progressBar.isVisible = true

        execute(
            block = {
                val primaryAccount = accountManager.signInWithPrimaryAccount()
                bookmarksRecovery.recoverBookmarks(this, primaryAccount, file)
            },
            onSuccess = { Timber.d("recoverBookmarks success") },
            onError = { e ->
                Timber.e(e, "recoverBookmarks error")
                MaterialAlertDialogBuilder(this)
                    .setTitle("Récupération de favoris ")
                    .setMessage("Impossible de récupérer le contenu.\n${e.message}")
                    .setNegativeButton(android.R.string.cancel) { _, _ -> }
                    .show()
            },
            onCompleted = {
                load()
            }
        )

    }

    /**
     * Load failures are only logged; the list stays hidden and the progress view stays shown.
     */
    private fun onError(e: Throwable) {
        Timber.w("onError $e")
    }

    private fun onSuccess(list: List<File>) {
        Timber.d("onSuccess ${list.size} files found")

        // Replaces the adapter's items with the combined list built in load.
        bookmarksRecoveryAdapter.setItems(list)

        recyclerView.isVisible = true
        progressBar.isVisible = false
    }

}
