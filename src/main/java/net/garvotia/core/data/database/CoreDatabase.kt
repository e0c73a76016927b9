/*
 * Provides the app's main SQLite database, which is never built with SQL but is copied from the
 * bundled asset of the same name or moved in from a downloaded file. Each call to
 * getReadableDatabase or getWritableDatabase first runs ensureDatabase, which holds the setup side
 * of the shared sQuerySetupLock while it replaces the file and records its version. Each new
 * connection is configured and checked against the metadata table. A failed check, a corruption
 * report or a failed setup restores the bundled copy through onCorrupted, and the getters then
 * retry the open once.
 */
package net.garvotia.core.data.database

import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.GlobalScope

import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.launchAndForget
import net.garvotia.search.data.file.PlaceHistoryFileGateway
import net.garvotia.settings.data.PrefUtils
import net.garvotia.updater.domain.UpdateHelper

import timber.log.Timber

/**
 * The error handler passed to the helper restores the bundled copy whenever SQLite reports the
 * file as corrupt.
 */
class CoreDatabase(val context: Context) : SQLiteOpenHelper(
    context,
    DB_FULL_MODE,
    null,
    DATABASE_VERSION,
    DatabaseErrorHandler { onCorrupted(context) },
) {
    private val alertsDatabase = AlertsDatabase(context)
    private val databaseFile: File

    // Path of download.db in the same directory; while it exists, ensureDatabase never takes its
    // fast path.
    private val downloadFile: File

    private val alertsDatabaseFile: File

    init {
        Timber.i("CoreDatabase $DB_FULL_MODE $DATABASE_VERSION")

        databaseFile = context.getDatabasePath(DB_FULL_MODE)
        downloadFile = context.getDatabasePath(DB_NAME_DOWNLOAD)
        // Accessed in the constructor, before any connection of this helper reaches onConfigure
        // and attaches the alerts file by its path.
        alertsDatabase.readableDatabase
        alertsDatabaseFile = context.getDatabasePath(alertsDatabase.databaseName)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        Timber.d("onConfigure version " + db.version)
        if (!db.isReadOnly) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;")
            // Attach Alerts database
            db.execSQL("ATTACH DATABASE '" + alertsDatabaseFile.absolutePath + "' AS alertsDb;")
        }

        checkDatabaseIntegrity(db)

        FirebaseCrashlytics.getInstance().setCustomKey("database.version", db.version)
    }

    // Any failure, for instance an empty file with no metadata table, restores the bundled copy
    // and is rethrown; the getters retry only when the rethrown error is an SQLiteException.
    private fun checkDatabaseIntegrity(database: SQLiteDatabase) {
        Timber.d("checkDatabaseIntegrity")
        var cursor: Cursor? = null
        try {
            cursor = database.rawQuery("SELECT * FROM metadata;", null)
            Timber.v("checkDatabaseIntegrity success")
        } catch (e: Throwable) {
            Timber.w("checkDatabaseIntegrity " + e.message)
            onCorrupted(context)
            throw e
        } finally {
            cursor?.close()
        }
    }

    override fun getReadableDatabase(): SQLiteDatabase {
        ensureDatabase()
        return try {
            super.getReadableDatabase()
        } catch (e: SQLiteException) {
            // checkDatabaseIntegrity has restored the bundled copy and the helper has closed the
            // failed connection, so the restored file is opened once more.
            super.getReadableDatabase()
        }
    }

    // Retries once, for the same reason as getReadableDatabase.
    override fun getWritableDatabase(): SQLiteDatabase {
        ensureDatabase()
        return try {
            super.getWritableDatabase()
        } catch (e: SQLiteException) {
            super.getWritableDatabase()
        }
    }

    // Errors are logged, reported and answered with onCorrupted, and sDatabaseInitialized stays
    // false, so the next call tries setup again; the finally block always releases the setup side.
    private fun ensureDatabase() {
        checkWorkerThread()
        // Fast path once setup has succeeded in this process, the file is present and no download
        // is waiting.
        if (sDatabaseInitialized && databaseFile.exists() && !downloadFile.exists()) {
            return
        }
        Timber.v("Database not created")
        try {
            sQuerySetupLock.awaitQueryForSetup()
            val updateHelper = UpdateHelper()
            val updateType = updateHelper.needUpdate(context)
            Timber.v("updateType $updateType")
            // For example, on a first launch the file is missing, so the bundled copy is used and
            // version 1141 is saved.
            val needUpdate = !databaseFile.exists() || UpdateHelper.UpdateType.UP_TO_DATE != updateType
            // A waiting download takes precedence over the bundled copy whatever the update check
            // says.
            if (downloadFile.exists()) {
                copyDownloadDatabase(context, downloadFile, databaseFile)
                commitDatabaseVersion(context, updateHelper)
                cleanupOldDatabase()
            } else if (needUpdate) {
                copyAssetsDatabase(context, databaseFile)
                updateHelper.saveCurrentVersion(context, DATABASE_VERSION)
                cleanupOldDatabase()
                val placeHistoryFileGateway = PlaceHistoryFileGateway(context)
                // Recorded stops are cleared only when the bundled copy is installed, not when a
                // download is moved in.
                placeHistoryFileGateway.clearStops()
            }
            sDatabaseInitialized = true
        } catch (e: Throwable) {
            Timber.e(e, "ensureDatabase")
            FirebaseCrashlytics.getInstance().recordException(e)
            onCorrupted(context)
        } finally {
            sQuerySetupLock.releaseSetup()
        }
    }

    // Deletes sibling files that start with "data-" but not with the current name: data-11.40.db
    // is removed, while data-11.41.db and its journal are kept.
    private fun cleanupOldDatabase() {
        Timber.v("cleanupOldDatabase")
        val parent = databaseFile.parentFile
        parent?.listFiles { _, name -> name.startsWith("data-") && !name.startsWith(DB_FULL_MODE) }
            ?.forEach {
                Timber.v("\t deleting $it")
                it.delete()
            }
    }

    // Only logs the caller's stack when run on the main thread; it does not stop the call.
    private fun checkWorkerThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Timber.w("⚠ Main thread!")
            for (stackTraceElement in Thread.currentThread().stackTrace) {
                Timber.w("$stackTraceElement")
            }
        }
    }

    // Creates no tables, because the schema always comes from the copied file.
    override fun onCreate(db: SQLiteDatabase) {
        Timber.d("onCreate version " + db.version)
        FirebaseCrashlytics.getInstance().setCustomKey("database.version", db.version)
    }

    // Version changes are only logged here; ensureDatabase handles them by replacing the whole
    // file.
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Timber.d("onDowngrade version " + db.version + ", " + oldVersion + " -> " + newVersion)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Timber.d("onUpgrade version " + db.version + ", " + oldVersion + " -> " + newVersion)
    }

    // Runs in the background after a download has been moved in. It reads a "major.minor" string
    // such as "11.41" and saves major * 100 + minor, which is 1141. A malformed string, for
    // example one without a dot, is only logged, and the saved version stays unchanged.
    private fun commitDatabaseVersion(context: Context, updateHelper: UpdateHelper) {
        GlobalScope.launchAndForget {
            try {
                val metaDatabase = MetaDatabaseGateway()
                val databaseVersion = metaDatabase.getDatabaseVersion()

                val databaseVersionParts = databaseVersion.split(".").toTypedArray()
                val databaseVersionMajor = databaseVersionParts[0].toInt()
                val databaseVersionMinor = databaseVersionParts[1].toInt()

                val newDatabaseVersion = databaseVersionMajor * 100 + databaseVersionMinor
                updateHelper.saveCurrentVersion(context, newDatabaseVersion)

                Timber.i("commitDatabaseVersion : $newDatabaseVersion")
            } catch (e: Exception) {
                Timber.e("commitDatabaseVersion " + e.message)
            }
        }
    }

    companion object {
        const val MODE_FULL = "full"
        const val MODE_LITE = "lite"

        /**
         * Shared by every instance so that setup and queries are coordinated process-wide.
         */
        @Suppress("KDocMissingDocumentation")
        val sQuerySetupLock = QuerySetupLock()

        /**
         * Static and volatile, so a successful setup in any instance lets the others skip it.
         */
        @Suppress("KDocMissingDocumentation")
        @Volatile
        private var sDatabaseInitialized = false

        const val DB_NAME_DOWNLOAD = "download.db"

        /**
         * Called from the error handler, the integrity check and a failed setup. deleteDatabase
         * also removes the journal and WAL companion files before the asset is copied back.
         */
        private fun onCorrupted(context: Context) {
            Timber.w("Database corrupted")
            val databaseFile = context.getDatabasePath(DB_FULL_MODE)
            SQLiteDatabase.deleteDatabase(databaseFile)
            copyAssetsDatabase(context, databaseFile)
        }

        /**
         * The asset has the same name as the database file. Any failure is rethrown as a
         * RuntimeException.
         */
        private fun copyAssetsDatabase(context: Context, destination: File) {
            Timber.i("Copying assets database → " + destination.absolutePath)
            try {
                SQLiteDatabase.deleteDatabase(destination)
                val parent = destination.parentFile
                parent?.mkdirs()
                destination.createNewFile()
                // Runs before the new content is written, so bookmark account preferences are
                // cleared even if the copy later fails.
                onMainDatabaseDeleted(context)
                FileOutputStream(destination).use { outputStream ->
                    context.assets.open(DB_FULL_MODE).use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                Timber.i("Assets database copied.")
            } catch (e: Exception) {
                throw RuntimeException("Error creating source database", e)
            }
        }

        /**
         * Move the downloaded database to the application database file.
         *
         * @param context     Application context
         * @param downloadDb  Source downloaded file
         * @param databaseFile Destination database file
         */
        private fun copyDownloadDatabase(context: Context, downloadDb: File, databaseFile: File) {
            Timber.i(
                String.format(
                    "Copying full database %s (%d) → %s (%d)",
                    downloadDb.absolutePath, downloadDb.length(),
                    databaseFile.absolutePath, databaseFile.length()
                )
            )
            // Moves the download by renaming it rather than copying it, so download.db is gone
            // after a successful move.
            try {
                SQLiteDatabase.deleteDatabase(databaseFile)
                val parent = databaseFile.parentFile
                parent?.mkdirs()
                databaseFile.createNewFile()

                onMainDatabaseDeleted(context)

                downloadDb.renameTo(databaseFile.absoluteFile)
                Timber.i(
                    String.format(
                        "Full database copied %s (%d) → %s (%d)",
                        downloadDb.absolutePath, downloadDb.length(),
                        databaseFile.absolutePath, databaseFile.length()
                    )
                )
            } catch (e: Exception) {
                throw RuntimeException("Error creating source database", e)
            }
        }

        /**
         * Called by both replacement paths whenever the main file has just been deleted.
         */
        private fun onMainDatabaseDeleted(context: Context) {
            PrefUtils.clearBookmarksAccount(context)
        }

        /**
         * Version of the bundled database.
         */
        private const val DATABASE_VERSION = 1141

        /**
         * Also the name of the bundled asset; 11.41 matches DATABASE_VERSION 1141 under the major
         * * 100 + minor encoding.
         */
        private const val DB_FULL_MODE = "data-11.41.db"
    }
}
