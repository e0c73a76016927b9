/*
 * Sorts time slots for display, first by their day mask read from the locale's first day of week
 * onward, then by start minute ascending for slots with the same mask.
 */
package net.garvotia.settings.domain

import java.util.Calendar

import net.garvotia.settings.data.model.TimeSlot

class TimeSlotComparator : Comparator<TimeSlot> {

    private val firstDayOfWeek = Calendar.getInstance().firstDayOfWeek

    override fun compare(o1: TimeSlot, o2: TimeSlot): Int {
        // The result is negated, so the string with a 1 earlier sorts first: 1000000 comes before
        // 0100000. Equal masks fall through to a comparison of minuteOfDay.
        var result = -toDaySortString(o1, firstDayOfWeek).compareTo(toDaySortString(o2, firstDayOfWeek))
        if (result == 0) {
            result = o1.minuteOfDay.compareTo(o2.minuteOfDay)
        }
        return result
    }

    private fun toDaySortString(timeSlot: TimeSlot, firstDay: Int): String {
        return timeSlot.dayMask.rightRotate(firstDay - 1).toPadBinaryString()
    }

    companion object {
        // Rotates the 7-bit day mask so that the locale's first day of week comes first.
        private fun Int.rightRotate(shift: Int): Int {
            return (this shl (7 - shift)) or (this shr shift)
        }

        private fun Int.toPadBinaryString(): String =
            Integer.toBinaryString(this and (1 shl 7) - 1).padStart(7, '0').reversed()
    }
}
