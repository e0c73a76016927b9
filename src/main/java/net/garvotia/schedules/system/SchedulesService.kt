/*
 * Refreshes locally stored schedules for every stop bookmark, downloading only those the local
 * database lacks. For each bookmark it checks the database by route and stop, and if nothing is
 * stored it fetches from the cloud gateway and inserts the result. Progress goes out as local
 * broadcasts: a fetch broadcast, then a ready or error broadcast, each carrying the stop id. One
 * complete broadcast follows after all bookmarks. Fresh gateways are built on every call.
 */
package net.garvotia.schedules.system

import android.app.IntentService
import android.content.Intent

import kotlinx.coroutines.runBlocking

import net.garvotia.bookmarks.data.database.StopBookmarksDatabaseGateway
import net.garvotia.core.domain.sendLocalBroadcast
import net.garvotia.schedules.data.cloud.SchedulesCloudGateway
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway

import timber.log.Timber

class SchedulesService : IntentService("SchedulesService") {

    companion object {
        /**
         * Key of the Long stop id extra on the fetch, ready and error broadcasts.
         */
        const val EXTRA_STOP_ID = "SchedulesService.EXTRA_STOP_ID"

        const val ACTION_SCHEDULES_FETCH = "SchedulesService.ACTION_SCHEDULES_FETCH"
        const val ACTION_SCHEDULES_READY = "SchedulesService.ACTION_SCHEDULES_READY"
        const val ACTION_SCHEDULES_ERROR = "SchedulesService.ACTION_SCHEDULES_ERROR"
        const val ACTION_SCHEDULES_COMPLETE = "SchedulesService.ACTION_SCHEDULES_COMPLETE"
    }

    /**
     * The incoming intent is never read, so every call processes the full bookmark list.
     */
    override fun onHandleIntent(intent: Intent?) {
        Timber.i("onHandleIntent")
        val schedulesDatabaseGateway = SchedulesDatabaseGateway()
        val schedulesCloudGateway = SchedulesCloudGateway()
        val bookmarkGateway = StopBookmarksDatabaseGateway()

        val bookmarks = bookmarkGateway.getBookmarks()

        // runBlocking holds this call until the loop finishes, so the complete broadcast always
        // comes after every per-bookmark broadcast.
        runBlocking {
            bookmarks.forEach { bookmark ->
                val isLocal = schedulesDatabaseGateway.hasSchedules(bookmark.routeId, bookmark.stopId)
                if (isLocal) {
                    Timber.d("Schedules already local for [\$${bookmark.routeLetter} ${bookmark.name} → ${bookmark.directionName}]")
                } else {
                    Timber.d("Fetching already local for [\$${bookmark.routeLetter} ${bookmark.name} → ${bookmark.directionName}]")
                }

                // Bookmarks that already have stored schedules send no broadcast at all.
                if (!isLocal) {
                    try {
                        sendBroadcast(ACTION_SCHEDULES_FETCH, bookmark.stopId)
                        val schedules = schedulesCloudGateway.getSchedules(applicationContext, bookmark.routeId, bookmark.stopId)
                        schedulesDatabaseGateway.insertSync(schedules)

                        sendBroadcast(ACTION_SCHEDULES_READY, bookmark.stopId)
                    } catch (throwable: Throwable) {
                        sendBroadcast(ACTION_SCHEDULES_ERROR, bookmark.stopId)
                    }
                }
            }
        }

        // Carries no stop id and is sent even when the list is empty or every fetch failed.
        sendLocalBroadcast(Intent(ACTION_SCHEDULES_COMPLETE))
    }

    private fun sendBroadcast(action: String, stopId: Long) {
        Timber.v("sendBroadcast $action : $stopId")
        val intent = Intent(action)
        intent.putExtra(EXTRA_STOP_ID, stopId)
        sendLocalBroadcast(intent)
    }
}
