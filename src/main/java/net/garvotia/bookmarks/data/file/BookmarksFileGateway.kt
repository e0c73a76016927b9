/*
 * Stores each account's bookmarks as pretty-printed JSON in a per-account folder under the app's
 * files directory. read falls back to the legacy gateway when no JSON file exists yet, and writes
 * that result out as JSON. write changes disk only when the content differs: it first shifts the
 * numbered backups (bookmarks.json.1, .2, and so on), then copies the current file to .1, then
 * overwrites it. list returns the current file followed by those backups. Read and write errors
 * are logged and reported to Crashlytics rather than thrown.
 */
package net.garvotia.bookmarks.data.file

import android.content.Context

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter

import net.garvotia.bookmarks.data.model.BookmarksRecord
import net.garvotia.core.domain.toBase64
import net.garvotia.settings.data.model.Account

import timber.log.Timber

class BookmarksFileGateway {

    /**
     * Used only when bookmarks.json does not exist yet.
     */
    private val legacyBookmarksFileGateway = LegacyBookmarksFileGateway()

    fun read(context: Context, account: Account): BookmarksRecord {
        Timber.v("read ${account.email} (${getBookmarksFile(context, account)}")
        val bookmarksFile = getBookmarksFile(context, account)
        return if (bookmarksFile.exists()) {
            // A file that exists but cannot be parsed yields an empty BookmarksRecord, not the
            // legacy data.
            bookmarksFile.toBookmarksRecord() ?: BookmarksRecord()
        } else {
            // Writing the legacy data at once means later reads find the JSON file and skip this
            // branch.
            legacyBookmarksFileGateway.read(context, account).also {
                write(context, account, it)
            }
        }
    }

    fun write(context: Context, account: Account, bookmarksRecord: BookmarksRecord) {
        Timber.v("write ${account.email} ($bookmarksRecord → ${getBookmarksFile(context, account)}")
        val bookmarksFile = getBookmarksFile(context, account)
        // This is null when the file is missing or unreadable, which always counts as different.
        val localBookmarksRecord = bookmarksFile.toBookmarksRecord()
        if (localBookmarksRecord != bookmarksRecord) {
            Timber.v("> not same content (local : ${localBookmarksRecord?.hashCode()} / param : ${bookmarksRecord.hashCode()})")
            // Backup must come before the overwrite so that the previous content survives as .1.
            bookmarksFile.backupBookmarksFile()
            bookmarksRecord.toFile(bookmarksFile)
        } else {
            Timber.v("> same content")
        }
    }

    fun list(context: Context, account: Account): List<File> {
        Timber.v("list ${account.email} (${getBookmarksFile(context, account)}")
        val file = getBookmarksFile(context, account)
        val parent = requireNotNull(file.parentFile)

        // Matches single-digit suffixes only. Sorting is by path, so .1 comes before .2.
        val nameRegex = "bookmarks\\.json\\.[0-9]".toRegex()
        val oldFiles = parent.listFiles { _, s -> nameRegex.matches(s) }!!
        oldFiles.sort()

        return ArrayList<File>().apply {
            if (file.exists()) {
                add(file)
            }
            addAll(oldFiles)
        }
    }

    fun delete(context: Context, account: Account) {
        Timber.v("delete ${account.email}")
        getBookmarksFile(context, account).delete()
    }

    private fun File.backupBookmarksFile() {
        Timber.v("backupBookmarksFile : '$this'")
        if (!this.exists()) {
            return
        }

        val parent = requireNotNull(this.parentFile)
        val nameRegex = "bookmarks\\.json\\.[0-9]".toRegex()
        val oldFiles = parent.listFiles { _, s -> nameRegex.matches(s) }!!
        oldFiles.sort()

        // Shift backups from the highest number down, dropping the oldest ones
        for (index in oldFiles.lastIndex downTo 0) {
            val oldFile = oldFiles[index]
            if (index >= 8) {
                oldFile.delete()
                Timber.v("\t\tDeleting $oldFile")
            } else {
                val destFile = File(this.parent, "${this.name}.${index + 2}")
                // An existing target is removed first because renameTo may fail when the
                // destination exists.
                destFile.delete()
                oldFile.renameTo(destFile)
                Timber.v("\t\tRenaming ${oldFile.name} → ${destFile.name}")
            }
        }

        val destFile = File(this.parent, "${this.name}.1")
        Timber.v("> $destFile")
        try {
            // A copy rather than a rename leaves the current file in place. If this copy fails,
            // the write that follows still goes ahead.
            this.copyTo(destFile, overwrite = true)
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Returns null for a missing file or for any read or parse error.
     */
    private fun File.toBookmarksRecord(): BookmarksRecord? {
        return runCatching {
            if (!this.exists()) {
                null
            } else {
                this.reader(Charsets.UTF_8)
                    .use {
                        Gson().fromJson(it, BookmarksRecord::class.java)
                    }
            }
        }.onFailure {
            Timber.w("File.toBookmarksRecord $this : $it")
            FirebaseCrashlytics.getInstance().recordException(it)
        }.getOrNull()
    }

    /**
     * Errors are not rethrown, so write gives its caller no sign of failure. FileOutputStream
     * truncates the file on open, so a failed write can leave it partial.
     */
    private fun BookmarksRecord.toFile(file: File) {
        runCatching {
            OutputStreamWriter(FileOutputStream(file)).use {
                GsonBuilder()
                    .setPrettyPrinting()
                    .create()
                    .toJson(this, it)
            }
        }.onFailure {
            Timber.w("BookmarksRecord.toFile $this → $file : $it")
            FirebaseCrashlytics.getInstance().recordException(it)
        }
    }

    companion object {
        /**
         * Each account gets its own folder, named from toBase64 of its email. The email must be
         * non-null.
         */
        private fun getUserDir(context: Context, account: Account): File {
            val filesDir = File(context.filesDir, "users")
            return File(filesDir, account.email!!.toBase64())
                .apply { mkdirs() }
        }

        private fun getBookmarksFile(context: Context, account: Account): File {
            val userDir = getUserDir(context, account)
            userDir.mkdirs()
            return File(userDir, "bookmarks.json")
        }
    }
}
