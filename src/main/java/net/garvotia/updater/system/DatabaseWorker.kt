/*
 * Runs one of two jobs as a single unique WorkManager work: deleting the offline schedules, or
 * downloading a zipped database and installing it. The companion's public functions pick the job
 * by packing a database mode and a download mode into the input data. doWork reports each stage
 * through setProgress. observe reads those progress values back from WorkManager's LiveData and
 * turns them into ProgressListener calls on the main thread. A successful run ends with the
 * ACTION_DATABASE_UPDATED local broadcast.
 */
package net.garvotia.updater.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.core.data.database.CoreDatabase
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.core.domain.sendLocalBroadcast
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.settings.domain.AccountManager
import net.garvotia.updater.data.cloud.DatabaseCloudGateway
import timber.log.Timber

/**
 * Downloads and installs a transit database (full or lite), or deletes the offline schedules, as
 * one unique work; its progress is observed through [ProgressListener].
 */
class DatabaseWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * Callbacks are suspend functions and run in the observing lifecycle's scope. setDownloadMode
     * comes before each running-state callback.
     */
    interface ProgressListener {
        suspend fun setDownloadMode(mode: Int)

        suspend fun onDownloadStart()

        suspend fun onDownloadProgress(progress: Int)

        suspend fun onDownloadSuccess()

        suspend fun onSetupStart()

        suspend fun onDeleteStart()

        suspend fun onError()

        suspend fun onCompleted()

        suspend fun onCancel()
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Input without a download mode is treated as an update.
        val downloadMode = inputData.getInt(DOWNLOAD_MODE, DOWNLOAD_MODE_UPDATE)
        try {
            if (downloadMode == DOWNLOAD_MODE_NONE) {
                setState(STATE_DELETE_START, downloadMode)
                SchedulesDatabaseGateway().switchToLiteMode()
            } else {
                setState(STATE_DOWNLOAD_START, downloadMode)
                val databaseVersion = DatabaseCloudGateway()
                    .getLastDatabaseVersion(applicationContext, inputData.getString(DATABASE_MODE))
                // The file name is the URL's last path segment. A URL with no path makes the !!
                // throw, and the run ends as a failure.
                val zipFile = File(applicationContext.cacheDir, Uri.parse(databaseVersion.url).lastPathSegment!!)
                download(databaseVersion.url, zipFile, downloadMode)

                // The download has finished before this point, so observers get SETUP_START only
                // after the last progress value.
                setState(STATE_SETUP_START, downloadMode)
                // Only the first archive entry is written to the download database path, replacing
                // any file already there.
                unzip(zipFile, applicationContext.getDatabasePath(CoreDatabase.DB_NAME_DOWNLOAD))
                zipFile.delete()
                // The gateway is reopened only after the new file is completely written and the
                // zip is deleted.
                AbstractDatabaseGateway.reopen(applicationContext)
                // The new database replaces the bookmarks: they are read back from their file.
                BookmarksRepository().read(applicationContext, AccountManager(applicationContext).getPrimaryAccount())
            }
            // Sent only on success, for the delete path and the download path alike.
            applicationContext.sendLocalBroadcast(Intent(ACTION_DATABASE_UPDATED))
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "doWork")
            Result.failure()
        }
    }

    /**
     * All three keys are written on every call, so each progress update carries the download mode
     * that dispatch passes to setDownloadMode.
     */
    private suspend fun setState(state: Int, downloadMode: Int, progress: Int = 0) {
        setProgress(workDataOf(STATE to state, DOWNLOAD_MODE to downloadMode, PROGRESS to progress))
    }

    private suspend fun download(url: String, target: File, downloadMode: Int) {
        val connection = URL(url).openConnection().apply { useCaches = false }
        // This is -1 when the server sends no length. Progress then stays 0 and is reported once.
        val length = connection.contentLengthLong
        connection.getInputStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var total = 0L
                var lastProgress = -1
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // Checked after every read, so a cancellation throws here and stops the copy
                    // within one buffer of data.
                    currentCoroutineContext().ensureActive()
                    output.write(buffer, 0, read)
                    total += read
                    // The multiplication is done in Long, so large files do not overflow. For
                    // example, 1234567 bytes of 5000000 gives 123456700 / 5000000 = 24 percent.
                    val progress = if (length > 0) (total * 100 / length).toInt() else 0
                    // Progress is sent only when the whole percent changes, which is at most about
                    // 101 updates however many buffers are read.
                    if (progress != lastProgress) {
                        lastProgress = progress
                        setState(STATE_DOWNLOAD_PROGRESS, downloadMode, progress)
                    }
                }
            }
        }
    }

    /**
     * Only the first entry of the archive is extracted.
     */
    private fun unzip(source: File, destination: File) {
        ZipInputStream(source.inputStream()).use { input ->
            input.nextEntry
            // copyTo reads until the end of the current entry, so only that entry's bytes reach
            // the destination.
            destination.outputStream().use { input.copyTo(it) }
        }
    }

    companion object {
        const val ACTION_DATABASE_UPDATED = "net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED"

        private const val WORK_NAME = "DatabaseWorker"
        private const val DATABASE_MODE = "DatabaseWorker.DATABASE_MODE"
        private const val DOWNLOAD_MODE = "DatabaseWorker.DOWNLOAD_MODE"
        private const val STATE = "DatabaseWorker.STATE"
        private const val PROGRESS = "DatabaseWorker.PROGRESS"

        /**
         * Mode 0 deletes the schedules. Modes 1 and 2 both download, and they differ only in the
         * value handed to setDownloadMode.
         */
        private const val DOWNLOAD_MODE_NONE = 0
        private const val DOWNLOAD_MODE_SWITCH = 1
        private const val DOWNLOAD_MODE_UPDATE = 2

        /**
         * States start at 1, so dispatch's default of 0 for a missing state matches no branch.
         */
        private const val STATE_DOWNLOAD_START = 1
        private const val STATE_DOWNLOAD_PROGRESS = 2
        private const val STATE_SETUP_START = 3
        private const val STATE_DELETE_START = 4

        /**
         * MODE_FULL is passed to getLastDatabaseVersion as the database mode to fetch.
         */
        fun downloadFullDatabase(context: Context) =
            enqueue(context, CoreDatabase.MODE_FULL, DOWNLOAD_MODE_SWITCH)

        /**
         * With DOWNLOAD_MODE_NONE, doWork never reads DATABASE_MODE, so MODE_LITE is stored but
         * not used by the delete path.
         */
        fun switchToLiteDatabase(context: Context) =
            enqueue(context, CoreDatabase.MODE_LITE, DOWNLOAD_MODE_NONE)

        /**
         * Downloads the last version of the current database mode.
         */
        fun updateDatabase(context: Context) = enqueue(context, null, DOWNLOAD_MODE_UPDATE)

        /**
         * A running download stops at its next ensureActive check, and observers then get
         * onCancel.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        /**
         * For updates databaseMode is null. getString then returns null, and
         * getLastDatabaseVersion gets null as its mode.
         */
        private fun enqueue(context: Context, databaseMode: String?, downloadMode: Int) {
            Timber.i("enqueue $databaseMode $downloadMode")
            val request = OneTimeWorkRequestBuilder<DatabaseWorker>()
                .setInputData(workDataOf(DATABASE_MODE to databaseMode, DOWNLOAD_MODE to downloadMode))
                .build()
            // REPLACE cancels any earlier database work of this name, so only the newest request
            // runs.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Calls [progressListener] on the main thread with the state of the current work, while
         * [lifecycleOwner] is at least started.
         */
        fun observe(context: Context, lifecycleOwner: LifecycleOwner, progressListener: ProgressListener) {
            // The LiveData is bound to lifecycleOwner, so updates arrive only while it is at least
            // started and stop when it is destroyed.
            WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData(WORK_NAME)
                .observe(lifecycleOwner) { workInfos ->
                    val workInfo = workInfos.firstOrNull() ?: return@observe
                    // The listener's methods suspend, so each update is delivered in its own
                    // coroutine in the owner's scope.
                    lifecycleOwner.lifecycleScope.launch { progressListener.dispatch(workInfo) }
                }
        }

        private suspend fun ProgressListener.dispatch(workInfo: WorkInfo) {
            when (workInfo.state) {
                WorkInfo.State.RUNNING -> {
                    val progress = workInfo.progress
                    // A work that is running but has not called setState yet has empty progress.
                    // Returning here keeps the listener from seeing state 0.
                    if (progress.keyValueMap.isEmpty()) return
                    setDownloadMode(progress.getInt(DOWNLOAD_MODE, DOWNLOAD_MODE_UPDATE))
                    when (progress.getInt(STATE, 0)) {
                        STATE_DOWNLOAD_START -> onDownloadStart()
                        STATE_DOWNLOAD_PROGRESS -> onDownloadProgress(progress.getInt(PROGRESS, 0))
                        // LiveData delivers only the latest value, so a fast download may never
                        // show its progress states. SETUP_START therefore reports the download's
                        // success as well.
                        STATE_SETUP_START -> {
                            onDownloadSuccess()
                            onSetupStart()
                        }
                        STATE_DELETE_START -> onDeleteStart()
                    }
                }
                WorkInfo.State.SUCCEEDED -> onCompleted()
                WorkInfo.State.FAILED -> onError()
                WorkInfo.State.CANCELLED -> onCancel()
                else -> Unit
            }
        }
    }
}
