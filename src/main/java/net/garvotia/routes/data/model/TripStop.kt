/*
 * Holds one stop of a route trip as a parcelable record: route and stop codes, names, float
 * coordinates, an order index and a packed stepType bitfield. The position getter builds a LatLng
 * from the coordinates on first read and caches it in latLng. The step getters pull separate bit
 * ranges out of stepType, and the orientation checks then test single flags in those values
 * against the companion constants. Equality and hashing depend only on id. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them.
 */
package net.garvotia.routes.data.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import java.util.Date

data class TripStop(
    var id: Long = 0L,
    var routeCode: String,
    var routeLetter: String,
    var stopCode: String,
    var equipmentCode: String?,
    var normalizedName: String,
    var latitude: Float,
    var longitude: Float,
    var equipmentId: Long,
    var order: Int,
    var stepType: Long,
    var name: String,
    var departure: Date? = null,
    var tripDay: Date? = null
) : Parcelable {
    /**
     * Filled on the first read of position and reused afterwards, so later changes to latitude or
     * longitude don't show in position unless this is set back to null; it is not parceled, so a
     * restored stop rebuilds it.
     */
    var latLng: LatLng? = null
    val position: LatLng
        get() {
            if (latLng == null) {
                latLng = LatLng(latitude.toDouble(), longitude.toDouble())
            }
            return latLng!!
        }

    // stepType packs the step drawing: style in bits 0-1, top orientation in bits 2-4,
    // bottom orientation in bits 5-7, other lines styles in bits 8-9, depth in bits 10-13,
    // depths visibility from bit 14.
    val stepStyle: Int
        get() = (stepType and 0x3).toInt()

    /**
     * Three bits starting at bit 2; for example stepType 20 (binary 10100) shifted right by 2
     * gives 5, masked with 7 gives 5, which is ORIENTATION_LEFT plus ORIENTATION_RIGHT.
     */
    val stepOrientationTop: Int
        get() = (stepType shr 2 and 0x7).toInt()

    val stepOrientationBottom: Int
        get() = (stepType shr 5 and 0x7).toInt()

    /**
     * A single bit, so the value is only 0 or 1; the bottom variant reads bit 9 the same way.
     */
    val stepOtherLinesStyleTop: Int
        get() = (stepType shr 8 and 0x1).toInt()

    val stepOtherLinesStyleBottom: Int
        get() = (stepType shr 9 and 0x1).toInt()

    val stepDepth: Int
        get() = (stepType shr 10 and 15).toInt()

    /**
     * Not masked: every bit from 14 up of the low 32 bits of stepType ends up in the result.
     */
    val stepDepthsVisibility: Int
        get() = stepType.toInt() shr 14

    /**
     * The orientation flags are separate bits (right 1, straight 2, left 4), so each check tests
     * one bit and several of them can be true for the same stop.
     */
    fun hasOrientationBottomLeft(): Boolean {
        return stepOrientationBottom and ORIENTATION_LEFT == ORIENTATION_LEFT
    }

    fun hasOrientationBottomCenter(): Boolean {
        return stepOrientationBottom and ORIENTATION_STRAIGHT == ORIENTATION_STRAIGHT
    }

    fun hasOrientationBottomRight(): Boolean {
        return stepOrientationBottom and ORIENTATION_RIGHT == ORIENTATION_RIGHT
    }

    fun hasOrientationTopLeft(): Boolean {
        return stepOrientationTop and ORIENTATION_LEFT == ORIENTATION_LEFT
    }

    fun hasOrientationTopCenter(): Boolean {
        return stepOrientationTop and ORIENTATION_STRAIGHT == ORIENTATION_STRAIGHT
    }

    fun hasOrientationTopRight(): Boolean {
        return stepOrientationTop and ORIENTATION_RIGHT == ORIENTATION_RIGHT
    }

    /**
     * Location.distanceBetween writes the distance in meters into results[0]; the stop's float
     * coordinates are widened to Double first.
     */
    fun getDistanceTo(location: Location): Float {
        val results = FloatArray(1)
        Location.distanceBetween(
            location.latitude, location.longitude, latitude.toDouble(), longitude.toDouble(), results
        )
        return results[0]
    }

    override fun toString(): String {
        return "[$id;$name;$stopCode;$routeCode]"
    }

    /**
     * Only id is compared, so stops that differ in every other field are still equal, and all
     * stops still at the default id 0 equal one another.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TripStop) {
            return false
        }

        return other.id == id
    }

    /**
     * Built from id alone so it agrees with equals; toInt keeps only the low 32 bits, so ids that
     * differ only above them share a hash.
     */
    override fun hashCode(): Int {
        return id.toInt() * 31
    }

    companion object {
        /**
         * Values for stepStyle, taken from bits 0-1 of stepType.
         */
        const val STEP_MIDDLE = 0
        const val STEP_FIRST = 1
        const val STEP_LAST = 2

        const val ORIENTATION_NONE = 0x0
        const val ORIENTATION_STRAIGHT = 0x2
        const val ORIENTATION_LEFT = 0x4
        const val ORIENTATION_RIGHT = 0x1

        @JvmField
        val CREATOR = object : Parcelable.Creator<TripStop> {
            override fun createFromParcel(parcel: Parcel): TripStop = TripStop(parcel)
            override fun newArray(size: Int): Array<TripStop?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads in the same order writeToParcel writes; every string except equipmentCode is asserted
     * non-null, and both dates may come back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must stay in step with the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(routeCode)
        parcel.writeString(routeLetter)
        parcel.writeString(stopCode)
        parcel.writeString(equipmentCode)
        parcel.writeString(normalizedName)
        parcel.writeFloat(latitude)
        parcel.writeFloat(longitude)
        parcel.writeLong(equipmentId)
        parcel.writeInt(order)
        parcel.writeLong(stepType)
        parcel.writeString(name)
        // Dates go through Serializable, which accepts null.
        parcel.writeSerializable(departure)
        parcel.writeSerializable(tripDay)
    }
}
