/*
 * Models one itinerary as a list of legs plus cached summary values: average leg duration, start
 * and end millis and two time labels, named for Gson and parcelable for Android. Assigning through
 * items stores the legs and recomputes the average and the start and end times from them. Passing
 * legs to the constructor or setting legs directly keeps whatever summary values are given.
 * writeToParcel and CREATOR must read and write fields in the same order: a presence flag, the leg
 * count, each leg, the average, both labels, then start and end.
 */
package net.garvotia.itineraries.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ItineraryItem(
    @field:SerializedName("legs")
    var legs: List<ItineraryLegItem>? = ArrayList(),
    @field:SerializedName("averageLegDuration")
    var averageLegDuration: Long = 0,
    @field:SerializedName("startTimeLabel")
    var startTimeLabel: String? = null,
    @field:SerializedName("endTimeLabel")
    var endTimeLabel: String? = null,
    @field:SerializedName("startMillis")
    var startMillis: Long = 0,
    @field:SerializedName("endMillis")
    var endMillis: Long = 0
) : Parcelable {

    /**
     * Reading throws NullPointerException when legs is null, as it is after unparcelling an item
     * that was written with null legs.
     */
    var items: List<ItineraryLegItem>
        get() = legs!!
        set(legs) {
            this.legs = legs
            // The setter computes from the new list, so the summary values stay consistent with
            // the legs only when this setter is used.
            averageLegDuration = findAverageDuration(legs)
            startMillis = getStartMillis(legs)
            endMillis = getEndMillis(legs)
        }

    /**
     * For example, start 1000 and end 4000 give 3000; an empty list sets both to 0, so the
     * duration is 0.
     */
    val duration: Long
        get() = endMillis - startMillis

    fun copy(): ItineraryItem {
        // The time labels are not carried over and keep their null defaults in the copy.
        val copy = ItineraryItem()
        copy.averageLegDuration = averageLegDuration
        copy.startMillis = startMillis
        copy.endMillis = endMillis
        val copyLegs = ArrayList<ItineraryLegItem>(legs!!.size)
        copy.legs = copyLegs
        for (item in legs!!) {
            copyLegs.add(item.copy())
        }
        return copy
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        val legs = this.legs
        // The int flag lets a null list come back as null instead of as an empty list.
        if (legs == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(legs.size)
            for (item in legs) {
                item.writeToParcel(out, flags)
            }
        }
        out.writeLong(averageLegDuration)
        out.writeString(startTimeLabel)
        out.writeString(endTimeLabel)
        out.writeLong(startMillis)
        out.writeLong(endMillis)
    }

    companion object {
        // Average duration of the non-mergeable legs, or of all legs when every leg is mergeable.
        private fun findAverageDuration(legs: List<ItineraryLegItem>): Long {
            var duration: Long = 0
            var legsCount = 0
            for (line in legs) {
                if (!line.isMergeable) {
                    duration += line.duration
                    ++legsCount
                }
            }
            // If the legs are 600 and 1200 and both are mergeable, the first loop counts none, so
            // this loop averages all of them to 900; integer division truncates.
            if (legsCount == 0) {
                for (line in legs) {
                    duration += line.duration
                    ++legsCount
                }
            }
            // An empty list leaves legsCount at 0, so this returns 0 rather than dividing by zero.
            return if (legsCount != 0) duration / legsCount else 0
        }

        private fun getStartMillis(legs: List<ItineraryLegItem>): Long {
            // Uses the first leg's start, and getEndMillis uses the last leg's end, without
            // checking the legs in between.
            return if (legs.isEmpty()) 0 else legs[0].start
        }

        private fun getEndMillis(legs: List<ItineraryLegItem>): Long {
            return if (legs.isEmpty()) 0 else legs[legs.size - 1].end
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ItineraryItem> = object : Parcelable.Creator<ItineraryItem> {
            override fun createFromParcel(source: Parcel): ItineraryItem {
                val legs: MutableList<ItineraryLegItem>?
                if (source.readInt() != 0) {
                    val size = source.readInt()
                    legs = ArrayList(size)
                    for (i in 0..<size) {
                        (legs as ArrayList<ItineraryLegItem>).add(ItineraryLegItem.CREATOR.createFromParcel(source))
                    }
                } else {
                    legs = null
                }

                val averageLegDuration = source.readLong()
                val startTimeLabel = source.readString()
                val endTimeLabel = source.readString()
                val startMillis = source.readLong()
                val endMillis = source.readLong()

                // The stored summary values are restored as written and are not recomputed from
                // the legs.
                return ItineraryItem(
                    legs,
                    averageLegDuration,
                    startTimeLabel,
                    endTimeLabel,
                    startMillis,
                    endMillis
                )
            }

            override fun newArray(size: Int): Array<ItineraryItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
