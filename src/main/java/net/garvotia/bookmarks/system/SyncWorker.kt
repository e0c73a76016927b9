/*
 * Saves the user's bookmarks in the background through WorkManager, as two one-shot jobs that
 * share this worker class. schedule enqueues a file job after 10 seconds, and a cloud job after 30
 * seconds that also needs a network connection. Each job is unique by its tag name and replaces
 * any earlier job of that name, so repeated calls restart the delays. doWork picks its branch from
 * the request's tags, and cancel drops both jobs.
 */
package net.garvotia.bookmarks.system

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.settings.domain.AccountManager
import timber.log.Timber

/**
 * Worker in charge of saving the user's bookmarks to local storage or cloud storage
 */
class SyncWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        Timber.i("Synchronizing… ($tags)")

        return try {
            val accountManager = AccountManager(applicationContext)
            val bookmarkRepository = BookmarksRepository()
            // Cloud is checked first. A request tagged with neither name runs no write, yet it
            // still reports success.
            when {
                tags.contains(WORKER_TAG_CLOUD) -> {
                    val account = accountManager.signInWithPrimaryAccount()
                    bookmarkRepository.cloudWrite(applicationContext, account)
                }
                tags.contains(WORKER_TAG_FILE) -> {
                    val account = accountManager.getPrimaryAccount()
                    bookmarkRepository.write(applicationContext, account)
                }
            }

            Timber.d("Synchronized")
            Result.success()
        } catch (ex: Throwable) {
            Timber.w("Synchronizing error $ex")
            Result.failure()
        }
    }

    companion object {

        /** Name of this Worker's synchronization job to local storage */
        private const val WORKER_TAG_FILE = "FileSyncWorker"

        /** Name of this Worker's synchronization job to cloud storage */
        private const val WORKER_TAG_CLOUD = "CloudSyncWorker"

        /**
         * Schedule a bookmark save job
         *
         * @param context Context in which the current function is called
         */
        @JvmStatic
        fun schedule(context: Context) {
            Timber.i("schedule")

            val workerFile = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setInitialDelay(10, TimeUnit.SECONDS)
                .addTag(WORKER_TAG_FILE)
                .build()

            // REPLACE cancels an existing file job with the same name, so a burst of calls leads
            // to one write 10 seconds after the last call.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORKER_TAG_FILE, ExistingWorkPolicy.REPLACE, workerFile)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The cloud job waits until the device is connected, and its delay is longer than the
            // file job's.
            val workerCloud = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .addTag(WORKER_TAG_CLOUD)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORKER_TAG_CLOUD, ExistingWorkPolicy.REPLACE, workerCloud)
        }

        /**
         * Cancel bookmarks save job
         *
         * @param context Context in which the current function is called
         */
        @JvmStatic
        fun cancel(context: Context) {
            Timber.i("cancel")

            // Each job carries its name as a tag as well, so cancelling by tag drops both of them.
            WorkManager.getInstance(context).run {
                cancelAllWorkByTag(WORKER_TAG_CLOUD)
                cancelAllWorkByTag(WORKER_TAG_FILE)
            }
        }

    }

}
