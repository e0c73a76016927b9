/*
 * Aligns a list of realtime delays onto timetable entries and stamps each matched entry with a
 * realtime departure. The first delay sets an anchor: the timetable entry whose departure is
 * closest to now plus that delay. Later delays fill the entries after the anchor, in order. The
 * schedules are changed in place.
 */
package net.garvotia.schedules.domain

import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs

import net.garvotia.core.domain.CalendarUtils
import net.garvotia.schedules.data.model.RealtimeSchedule
import net.garvotia.schedules.data.model.Schedule

import timber.log.Timber

class ScheduleMergeHelper {

    fun mergeRealtimeSchedules(now: Date, schedules: List<Schedule>, realtimeSchedules: List<RealtimeSchedule>): List<Schedule> {
        // With no timetable entries or no delays there is nothing to align, so the input list is
        // returned unchanged.
        if (schedules.isEmpty()) return schedules
        if (realtimeSchedules.isEmpty()) return schedules

        val nowTruncatedToMinute = CalendarUtils.truncateToMinute(now).time

        val firstRealtimeSchedule = realtimeSchedules.first()
        val firstRealtimeDeparture = Date(now.time + TimeUnit.MINUTES.toMillis(firstRealtimeSchedule.delay.toLong()))
        // The list is known to be non-empty here, so the `!!` cannot fail; when two entries tie,
        // the first one found wins.
        val nearestTheoreticalSchedule = schedules.minByOrNull {
            abs(firstRealtimeDeparture.time - it.departure.time)
        }!!
        val nearestTheoreticalScheduleIndex = schedules.indexOf(nearestTheoreticalSchedule)

        Timber.d("now                         = $now")
        Timber.d("delay                       = ${firstRealtimeSchedule.delay}")
        Timber.d("firstRealtimeDeparture      = $firstRealtimeDeparture")
        Timber.d("nextTheoreticalDeparture    = ${schedules.getOrNull(nearestTheoreticalScheduleIndex)?.departure}")
        Timber.d("nextTheoreticalDeparture +1 = ${schedules.getOrNull(nearestTheoreticalScheduleIndex + 1)?.departure}")
        Timber.d("nearestTheoreticalSchedule  = ${nearestTheoreticalSchedule.departure}")
        Timber.d("nextTheoreticalDeparture -1 = ${schedules.getOrNull(nearestTheoreticalScheduleIndex - 1)?.departure}")

        // Example: now is 14:07, the delays are 3 and 10, and the anchor index is 2, so entries 2
        // and 3 get 14:10 and 14:17. Indices past the end of the list are skipped by getOrNull.
        realtimeSchedules
            .take(schedules.size)
            .forEachIndexed { index, real ->
                schedules.getOrNull(index + nearestTheoreticalScheduleIndex)
                    ?.realTimeDeparture = Date(
                        nowTruncatedToMinute + TimeUnit.MINUTES.toMillis(real.delay.toLong())
                    )
            }

        return schedules
    }
}
