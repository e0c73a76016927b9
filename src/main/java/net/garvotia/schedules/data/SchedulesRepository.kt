package net.garvotia.schedules.data

import android.content.Context
import androidx.collection.ArrayMap
import java.util.Date
import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.schedules.data.cloud.SchedulesCloudGateway
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.schedules.domain.ScheduleMergeHelper

class SchedulesRepository {

    private val schedulesDatabaseGateway by lazy {
        SchedulesDatabaseGateway()
    }

    private val schedulesCloudGateway by lazy {
        SchedulesCloudGateway()
    }

    private val scheduleMergeHelper by lazy {
        ScheduleMergeHelper()
    }

    /**
     * Returns next couple of [Schedule] for the specified [StopBookmark]s
     *
     * @param stops The [StopBookmark] list
     * @return a [List] of [Schedule]s
     */
    fun getBookmarksSchedules(stops: List<StopBookmark>): List<Schedule> {
        val result = mutableListOf<Schedule>()
        // One date is shared by all stops so every lookup uses the same moment.
        val currentDate = Date()
        stops.forEach { stop ->
            result += schedulesDatabaseGateway.getNextSchedulesSync(
                currentDate,
                stop.routeId,
                stop.directionCode,
                stop.stopId,
                2
            )
        }
        return result
    }

    /**
     * Returns the [Schedule]s of the specified [StopBookmark]s merged with real time data
     *
     * @param context app context to fetch real time informations
     * @param stops The [StopBookmark] list
     * @param schedulesMap schedules map keyed by schedule key
     * @return aggregated list of the merged [Schedule]s
     */
    suspend fun getBookmarksSchedulesRealtime(
        context: Context,
        stops: List<StopBookmark>,
        schedulesMap: ArrayMap<String, List<Schedule>>
    ): List<Schedule> {
        val result = mutableListOf<Schedule>()
        val now = Date()

        // One real-time request covers all stops; its entries are then split per stop by key.
        val realtimeSchedules = schedulesCloudGateway.getRealTime(context, stops)
        for (stop in stops) {
            // Stops with no entry under their schedule key in schedulesMap are skipped and add
            // nothing to the result.
            val schedules = schedulesMap[stop.scheduleKey] ?: continue
            val realTimes = realtimeSchedules
                .filter { it.key == stop.scheduleKey }
                .sorted()
            // Merges this stop's stored schedules with only its own real-time entries, sorted,
            // against the single "now" shared by every stop in the call.
            val mergedSchedule = scheduleMergeHelper.mergeRealtimeSchedules(now, schedules, realTimes)
            result.addAll(mergedSchedule)
        }

        return result
    }
}
