/*
 * Date and time helpers built on a Calendar in the default time zone: day starts, day and minute
 * offsets, truncation to the minute and same-day checks. Each call makes a fresh Calendar, so
 * calls share no state.
 */
package net.garvotia.core.domain

import java.util.Calendar
import java.util.Date

object CalendarUtils {
    fun getMillisOfDay(instant: Date): Long {
        return getMillisOfDay(instant.time)
    }

    /**
     * Subtracts local midnight of the same day from the instant, so 09:30:15.000 local time gives
     * 34,215,000 ms.
     */
    fun getMillisOfDay(instant: Long): Long {
        val midnight = Calendar.getInstance()
        midnight.setTimeInMillis(instant)
        midnight[Calendar.HOUR_OF_DAY] = 0
        midnight[Calendar.MINUTE] = 0
        midnight[Calendar.SECOND] = 0
        midnight[Calendar.MILLISECOND] = 0
        return instant - midnight.getTimeInMillis()
    }

    fun addDay(instant: Date, day: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = instant
        calendar.add(Calendar.DATE, day)
        return calendar.time
    }

    fun addMinutes(instant: Date, minute: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = instant
        calendar.add(Calendar.MINUTE, minute)
        return calendar.time
    }

    /**
     * Clears the seconds and milliseconds of now first, then adds the offset, so 12:07:45 plus
     * 60000 ms gives 12:08:00.
     */
    fun addMillisToNowTruncateToMinute(millis: Long): Date {
        val calendar = Calendar.getInstance()
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        calendar.add(Calendar.MILLISECOND, millis.toInt())
        return calendar.time
    }

    /**
     * Computed again on each read as local midnight of the next day.
     */
    val tomorrow: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            calendar.add(Calendar.DATE, 1)
            return calendar.time
        }
    val today: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            return calendar.time
        }

    /**
     * Takes the day from date and the hour and minute from time, and zeroes seconds and
     * milliseconds. For example, 3 May with 14:25:50 gives 3 May 14:25:00.
     */
    fun mergeDateTime(date: Date?, time: Date?): Date {
        val calendarTime = Calendar.getInstance()
        calendarTime.time = time
        val calendarDate = Calendar.getInstance()
        calendarDate.time = date
        calendarDate[Calendar.HOUR_OF_DAY] = calendarTime[Calendar.HOUR_OF_DAY]
        calendarDate[Calendar.MINUTE] = calendarTime[Calendar.MINUTE]
        calendarDate[Calendar.SECOND] = 0
        calendarDate[Calendar.MILLISECOND] = 0
        return calendarDate.time
    }

    fun isToday(date: Date?): Boolean {
        return isSameDay(today, date)
    }

    /**
     * Compares against now plus one day, so only the calendar day matters, not the hour.
     */
    fun isTomorrow(date: Date?): Boolean {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, 1)
        return isSameDay(calendar.time, date)
    }

    fun nowTruncateToMinute(): Date {
        return truncateToMinute(Date())
    }

    fun truncateToMinute(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.time
    }

    fun nowTruncateToMinuteInMillis(): Long {
        return nowTruncateToMinute().time
    }

    /**
     * Returns false when either argument is null, including when both are null. Otherwise it
     * compares the millisecond values.
     */
    @JvmStatic
    fun isSameDay(date1: Date?, date2: Date?): Boolean {
        return if (date1 == null && date2 == null || date1 == null && date2 != null
            || date1 != null && date2 == null
        ) {
            false
        } else isSameDay(date1!!.time, date2!!.time)
    }

    /**
     * Requires equal year, month and day of month in the default time zone, so 23:59 and 00:01 of
     * the next day count as different days.
     */
    fun isSameDay(millis1: Long, millis2: Long): Boolean {
        val cal1 = Calendar.getInstance()
        cal1.setTimeInMillis(millis1)
        val cal2 = Calendar.getInstance()
        cal2.setTimeInMillis(millis2)
        return cal1[Calendar.YEAR] == cal2[Calendar.YEAR] &&
               cal1[Calendar.MONTH] == cal2[Calendar.MONTH] &&
               cal1[Calendar.DAY_OF_MONTH] == cal2[Calendar.DAY_OF_MONTH]
    }
}
