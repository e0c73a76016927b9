/*
 * Represents one timetabled departure of a trip at a stop, optionally overlaid with a real-time
 * departure, and passes between Android components as a Parcelable. The time queries go through
 * getDepartureWithRealTime, so a set realTimeDeparture replaces the planned time in the passed
 * check. Equality and hashing cover every constructor field, including the mutable
 * realTimeDeparture. writeToParcel and Creator must keep the same field order.
 */
package net.garvotia.schedules.data.model

import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateUtils
import net.garvotia.core.domain.CalendarUtils
import java.util.Date
import java.util.concurrent.TimeUnit

data class Schedule(
    val tripId: Long,
    val routeCode: String,
    val directionCode: String,
    val stopCode: String,
    val stopId: Long,
    val departure: Date,
    val tripDay: Date?,
    val destination: String?,
    var realTimeDeparture: Date? = null,
) : Parcelable {

    /**
     * The real-time value wins when present. For example, planned 10:00 and real 10:04 gives
     * 10:04.
     */
    fun getDepartureWithRealTime(): Date = realTimeDeparture ?: departure

    fun isRealTime(): Boolean {
        return realTimeDeparture != null
    }

    /**
     * Get the delay to the expected time.
     * @return The delay to the expected time in minutes or null if there is no real time departure.
     */
    fun getRealtimeDelay(): Long? {
        return realTimeDeparture?.let {
            // The difference is truncated toward zero. For example, 90 seconds late gives 1, 30
            // seconds early gives 0 and 90 seconds early gives -1.
            TimeUnit.MILLISECONDS.toMinutes(it.time - departure.time)
        }
    }

    val key: String
        get() = "$routeCode:$directionCode:$stopCode"

    fun isToday(): Boolean {
        // A null tripDay counts as not today.
        return tripDay != null && DateUtils.isToday(tripDay.time)
    }

    fun isPassed(): Boolean {
        // Uses the real-time departure when set, so a delayed departure is not passed until its
        // actual time.
        return getDepartureWithRealTime().before(CalendarUtils.nowTruncateToMinute())
    }

    /**
     * Because realTimeDeparture is a var, setting it changes both equality and hashCode, so it
     * must not be changed while the Schedule is stored as a hash key.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val schedule = other as Schedule
        if (stopId != schedule.stopId) return false
        if (tripId != schedule.tripId) return false
        if (routeCode != schedule.routeCode) return false
        if (directionCode != schedule.directionCode) return false
        if (stopCode != schedule.stopCode) return false
        if (departure != schedule.departure) return false
        if (tripDay != schedule.tripDay) return false
        if (destination != schedule.destination) return false
        return realTimeDeparture == schedule.realTimeDeparture
    }

    override fun hashCode(): Int {
        var result = tripId.hashCode()
        result = 31 * result + routeCode.hashCode()
        result = 31 * result + directionCode.hashCode()
        result = 31 * result + stopCode.hashCode()
        // Folds the 64-bit stopId into an Int the same way Long.hashCode does.
        result = 31 * result + (stopId xor (stopId ushr 32)).toInt()
        result = 31 * result + departure.hashCode()
        result = 31 * result + (tripDay?.hashCode() ?: 0)
        result = 31 * result + (destination?.hashCode() ?: 0)
        result = 31 * result + (realTimeDeparture?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(tripId)
        out.writeString(routeCode)
        out.writeString(directionCode)
        out.writeString(stopCode)
        out.writeLong(stopId)
        // Dates go through Serializable, and the nullable tripDay, destination and
        // realTimeDeparture are written even when null.
        out.writeSerializable(departure)
        out.writeSerializable(tripDay)
        out.writeString(destination)
        out.writeSerializable(realTimeDeparture)
    }

    class Creator : Parcelable.Creator<Schedule> {
        override fun createFromParcel(`in`: Parcel): Schedule {
            // Reads values in exactly the order writeToParcel writes them, and the three codes
            // must be non-null or the !! throws.
            return Schedule(
                `in`.readLong(),
                `in`.readString()!!,
                `in`.readString()!!,
                `in`.readString()!!,
                `in`.readLong(),
                `in`.readSerializable() as Date,
                `in`.readSerializable() as Date?,
                `in`.readString(),
                `in`.readSerializable() as Date?
            )
        }

        override fun newArray(size: Int): Array<Schedule?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Schedule> = Creator()
    }
}
