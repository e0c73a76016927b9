/*
 * Models a bookmarked stop by extending Stop with group placement and two private sort keys. Its
 * type is always the stop type, so isSameType matches only bookmarkables of that type. compareTo
 * orders by route type, then larger order weight first, then route letter, name and direction
 * code. writeToParcel and the nested Creator handle all 26 constructor values in one fixed order,
 * so both must change together.
 */
package net.garvotia.bookmarks.data.model

import android.os.Parcel
import android.os.Parcelable
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.stops.data.model.Stop

/**
 * All values except the last two are passed up to Stop; routeType and routeOrderWeight stay
 * private and serve only sorting and parcelling.
 */
class StopBookmark(
    override val stopId: Long,
    override val stopCode: String,
    override val latitude: Double,
    override val longitude: Double,
    override val equipmentId: Long,
    override val name: String,
    override val routeId: Long,
    override val routeCode: String,
    override val routeLetter: String,
    override val routeDecoration: Int,
    override val backColor: Int,
    override val darkColor: Int,
    override val lightColor: Int,
    override val frontColor: Int,
    override val directionId: Long,
    override val serviceId: Long,
    override val directionName: String,
    override val directionCode: String,
    override val order: Int,
    override val stepType: Long,
    override val row: Int,
    override val bookmarkableId: Long,
    override val bookmarkableGroupId: Long,
    override val bookmarkableGroupOrder: Int,
    private val routeType: Int,
    private val routeOrderWeight: Int
) : Stop(
    stopId,
    stopCode,
    latitude,
    longitude,
    equipmentId,
    name,
    routeId,
    routeLetter,
    routeCode,
    routeDecoration,
    backColor,
    darkColor,
    lightColor,
    frontColor,
    directionId,
    serviceId,
    directionName,
    directionCode,
    order,
    stepType,
    row
), Bookmarkable, Comparable<StopBookmark> {

    /**
     * Fixed to the stop type whatever the field values, so Bookmarks.hasStops counts it.
     */
    override val type: Equipment.Type
        get() = Equipment.Type.TYPE_STOP

    /**
     * Enum constants are singletons, so identity holds exactly when the other item reports the
     * stop type.
     */
    override fun isSameType(bookmarkable: Bookmarkable): Boolean {
        return type === bookmarkable.type
    }

    /**
     * Each key decides only when all earlier keys tie; e.g. equal route types with weights 5 and 3
     * give -compare(5, 3) = -1, so the weight-5 bookmark sorts first.
     */
    override fun compareTo(another: StopBookmark): Int {
        var ret = compare(routeType.toLong(), another.routeType.toLong())
        if (ret == 0) {
            // Negated so that a larger weight sorts earlier.
            ret = -compare(routeOrderWeight.toLong(), another.routeOrderWeight.toLong())
        }
        if (ret == 0 && routeLetter != null && another.routeLetter != null) {
            ret = routeLetter.compareTo(another.routeLetter)
        }
        if (ret == 0) {
            // Name, then direction code, break remaining ties with case-sensitive String ordering.
            ret = name.compareTo(another.name)
        }
        if (ret == 0) {
            ret = directionCode.compareTo(another.directionCode)
        }
        return ret
    }

    /**
     * Three-way comparison: compare(3, 7) is -1, compare(7, 7) is 0, compare(9, 7) is 1.
     */
    fun compare(lhs: Long, rhs: Long): Int {
        return if (lhs < rhs) -1 else if (lhs == rhs) 0 else 1
    }

    /**
     * Writes values in exactly the order createFromParcel reads them; changing one side alone
     * misaligns every later read.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(stopId)
        out.writeString(stopCode)
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        out.writeLong(equipmentId)
        out.writeString(name)
        out.writeLong(routeId)
        out.writeString(routeCode)
        out.writeString(routeLetter)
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
        out.writeLong(bookmarkableId)
        out.writeLong(bookmarkableGroupId)
        out.writeInt(bookmarkableGroupOrder)
        out.writeInt(routeType)
        out.writeInt(routeOrderWeight)
    }

    class Creator : Parcelable.Creator<StopBookmark> {
        override fun createFromParcel(parcel: Parcel): StopBookmark {
            // Reads arguments positionally in constructor order; string reads are asserted
            // non-null, so a null string at those positions throws.
            return StopBookmark(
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
                parcel.readInt(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt())
        }

        /**
         * Returns an all-null array of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<StopBookmark?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup needs
         * instead of a getter.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<StopBookmark> = Creator()
    }
}
