/*
 * Holds one day's schedules, with the constructor copying both the date and the list.
 */
package net.garvotia.schedules.data.model

import java.util.ArrayList
import java.util.Date

class DaySchedules(day: Date, schedules: List<Schedule>) {

    val day: Date = Date(day.time)
    val schedules: MutableList<Schedule> = ArrayList(schedules)
}
