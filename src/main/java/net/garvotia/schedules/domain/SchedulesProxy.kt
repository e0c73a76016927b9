/*
 * Serves timetable entries from the local database first. When a query comes back empty, it
 * downloads the line and stop from the cloud, stores the result and runs the same query again. The
 * gateways and the merge helper are created lazily, on first use. Realtime delays are read
 * straight from the cloud and merged onto the caller's list without being stored.
 */
package net.garvotia.schedules.domain

import android.content.Context

import java.util.Date

import net.garvotia.core.domain.CalendarUtils
import net.garvotia.schedules.data.cloud.SchedulesCloudGateway
import net.garvotia.schedules.data.database.SchedulesDatabaseGateway
import net.garvotia.schedules.data.model.Schedule
import net.garvotia.stops.data.model.Stop

import timber.log.Timber

class SchedulesProxy {
    private val schedulesDatabaseGateway by lazy { SchedulesDatabaseGateway() }
    private val schedulesCloudGateway by lazy { SchedulesCloudGateway() }
    private val scheduleMergeHelper by lazy { ScheduleMergeHelper() }

    suspend fun getSchedules(context: Context, date: Date, lineId: Long, terminus: String, stopId: Long): List<Schedule> {
        Timber.i("getSchedules $lineId $terminus $stopId $date")
        // The fetch runs only when the result is empty. If the stored download holds nothing for
        // this date or terminus, the second query is empty too and that empty list is returned.
        return schedulesDatabaseGateway.getSchedules(date, lineId, terminus, stopId).ifEmpty { fetchSchedules(context, date, lineId, terminus, stopId) }
    }

    suspend fun getFloatingSchedules(context: Context, date: Date, lineId: Long, terminus: String, stopId: Long): List<Schedule> {
        Timber.i("getFloatingSchedules $lineId $terminus $stopId $date")
        // Follows the same fallback as getSchedules, but re-runs the floating query after the
        // fetch.
        return schedulesDatabaseGateway.getFloatingSchedules(date, lineId, terminus, stopId).ifEmpty {
            fetch(context, lineId, stopId)
            schedulesDatabaseGateway.getFloatingSchedules(date, lineId, terminus, stopId)
        }
    }

    /**
     * Downloads the line and stop without any date or terminus filter; callers query the database
     * again to filter.
     */
    private suspend fun fetch(context: Context, lineId: Long, stopId: Long) {
        val schedules = schedulesCloudGateway.getSchedules(context, lineId, stopId)
        schedulesDatabaseGateway.insertSync(schedules)
        return
    }

    private suspend fun fetchSchedules(context: Context, date: Date, lineId: Long, terminus: String, stopId: Long): List<Schedule> {
        fetch(context, lineId, stopId)
        return schedulesDatabaseGateway.getSchedules(date, lineId, terminus, stopId)
    }


    /**
     * Merges against the current time truncated to the minute.
     */
    suspend fun mergeRealtimeSchedules(context: Context, stop: Stop, list: List<Schedule>): List<Schedule> {
        val gateway = SchedulesCloudGateway()
        val realtime = gateway.getRealTime(context, stop)
        return scheduleMergeHelper.mergeRealtimeSchedules(CalendarUtils.nowTruncateToMinute(), list, realtime)
    }
}
