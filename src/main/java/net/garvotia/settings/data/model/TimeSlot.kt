/*
 * Represents a weekly slot as a bitmask of days plus a minute of the day, matched with a 30-minute
 * margin on each side. The id comes from System.nanoTime and is transient, so Gson skips it while
 * the Parcel carries it. Equality and hashing use only the id.
 */
package net.garvotia.settings.data.model

import android.os.Parcel
import android.os.Parcelable

/**
 * minuteOfDay counts from midnight, so 08:00 is 480. Bit n of dayMask enables the day index n that
 * match receives.
 */
class TimeSlot(val dayMask: Int, val minuteOfDay: Int, @Transient var id: Long = newId()) :
    Parcelable {

    fun match(day: Int, hour: Int, minute: Int): Boolean {
        // A slot at 480 (08:00) matches from 450 to 510, bounds included.
        val windowStart = minuteOfDay - MATCH_MARGIN_MINUTES
        val windowEnd = minuteOfDay + MATCH_MARGIN_MINUTES
        val currentMinute = hour * 60 + minute
        // Infix calls associate left, so this is (dayMask shr day) and 1. For example, mask
        // 0b0111110 with day 1 gives 1, a match.
        val isDayMatch = (dayMask shr day and 1) == 1

        return isDayMatch && currentMinute in windowStart..windowEnd
    }

    override fun equals(other: Any?): Boolean {
        if (other is TimeSlot) {
            return other.id == id
        }

        return false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        // The mask also prints as seven reversed binary digits, with bit 0 leftmost, so 0b0000011
        // shows as 1100000.
        return "TimeSlot(dayMask=$dayMask ${dayMask.toString(2).padStart(7, '0').reversed()}, minuteOfDay=$minuteOfDay, rid=$id)"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, i: Int) {
        out.writeInt(dayMask)
        out.writeInt(minuteOfDay)
        out.writeLong(id)
    }

    class Creator : Parcelable.Creator<TimeSlot> {
        override fun createFromParcel(parcel: Parcel): TimeSlot {
            return TimeSlot(parcel.readInt(), parcel.readInt(), parcel.readLong())
        }

        override fun newArray(size: Int): Array<TimeSlot?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        private const val MATCH_MARGIN_MINUTES = 30

        @JvmField
        val CREATOR: Parcelable.Creator<TimeSlot> = Creator()

        fun newId() = System.nanoTime()
    }
}
