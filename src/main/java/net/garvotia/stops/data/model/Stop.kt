/*
 * Stores one stop of a route direction with the colours and drawing data of its line, and can be
 * sent in a Parcel. position, scheduleKey and the step properties derive values from the stored
 * fields. The step properties unpack bit fields of stepType. Distances come from
 * Location.distanceBetween in metres. writeToParcel and Creator must list the fields in the same
 * order and with the same types.
 */
package net.garvotia.stops.data.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

open class Stop(
    open val stopId: Long,
    open val stopCode: String,
    open val latitude: Double,
    open val longitude: Double,
    open val equipmentId: Long,
    open val name: String,
    open val routeId: Long,
    open val routeLetter: String,
    open val routeCode: String,
    open val routeDecoration: Int,
    open val backColor: Int,
    open val darkColor: Int,
    open val lightColor: Int,
    open val frontColor: Int,
    open val directionId: Long,
    open val serviceId: Long,
    open val directionName: String,
    open val directionCode: String,
    open val order: Int,
    open val stepType: Long,
    open val row: Int
) : Parcelable {

    val position: LatLng
        get() = LatLng(latitude, longitude)

    /**
     * Joins three codes with colons: "C1", "A" and "12" give "C1:A:12".
     */
    val scheduleKey: String
        get() = "$routeCode:$directionCode:$stopCode"

    /**
     * Bits 0-1 give the style, 2-4 the top orientation, 5-7 the bottom one, 8 and 9 the
     * other-lines styles, and 10-13 the depth. For example, 2053 (1 + 4 + 2048) gives style 1, top
     * orientation 1, bottom 0 and depth 2.
     */
    val stepStyle: Int
        get() = (stepType and 0x3).toInt()

    val stepOrientationTop: Int
        get() = (stepType shr 2 and 0x7).toInt()

    val stepOrientationBottom: Int
        get() = (stepType shr 5 and 0x7).toInt()

    val stepOtherLinesStyleTop: Int
        get() = (stepType shr 8 and 0x1).toInt()

    val stepOtherLinesStyleBottom: Int
        get() = (stepType shr 9 and 0x1).toInt()

    val stepDepth: Int
        get() = (stepType shr 10 and 15).toInt()

    /**
     * Converts to Int before shifting, so all bits from 14 up to 31 are kept unmasked and the
     * upper 32 bits of the Long are dropped.
     */
    val stepDepthsVisibility: Int
        get() = stepType.toInt() shr 14

    fun getDistanceTo(location: Location): Float {
        return getDistanceTo(location.latitude, location.longitude)
    }

    fun getDistanceTo(latLng: LatLng): Float {
        return getDistanceTo(latLng.latitude, latLng.longitude)
    }

    /**
     * distanceBetween writes the distance into the first slot of results.
     */
    private fun getDistanceTo(latitude: Double, longitude: Double): Float {
        val results = FloatArray(1)
        Location.distanceBetween(latitude, longitude, this.latitude, this.longitude, results)
        return results[0]
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Strings go in with writeString, so Creator reads them back with readString and the same
     * order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(stopId)
        out.writeString(stopCode)
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        out.writeLong(equipmentId)
        out.writeString(name)
        out.writeLong(routeId)
        out.writeString(routeLetter)
        out.writeString(routeCode)
        out.writeInt(routeDecoration)
        out.writeInt(backColor)
        out.writeInt(darkColor)
        out.writeInt(lightColor)
        out.writeInt(frontColor)
        out.writeLong(directionId)
        out.writeLong(serviceId)
        out.writeString(directionName)
        out.writeString(directionCode)
        out.writeInt(order)
        out.writeLong(stepType)
        out.writeInt(row)
    }

    class Creator : Parcelable.Creator<Stop> {
        /**
         * Each !! relies on the string fields being non-null when they were written.
         */
        override fun createFromParcel(parcel: Parcel): Stop = Stop(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readLong(),
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<Stop?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Stop> = Creator()
    }
}
