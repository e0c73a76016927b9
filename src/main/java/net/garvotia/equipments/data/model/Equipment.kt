/*
 * A typed point on the map (stop, bike station, park, place or event) with a position, optional
 * contact details and a bookmark group. It can be bookmarked and written to a Parcel. Identity is
 * id plus type, so equals and hashCode ignore every other field. writeToParcel and Creator must
 * keep the same field order and the same encodings. Creator always builds a plain Equipment, so a
 * subclass read back from a Parcel loses its own type.
 */
package net.garvotia.equipments.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import net.garvotia.R
import net.garvotia.bookmarks.data.model.Bookmarkable

open class Equipment(
    val id: Long,
    override val type: Type,
    override var name: String,
    override var latitude: Double,
    override var longitude: Double,
    var normalizedName: String? = null,
    val code: String? = null,
    val subType: Int? = null,
    val address: String? = null,
    val details: String? = null,
    val phone: String? = null,
    val url: String? = null,
    val weight: Float? = null,
    val centroidLatitude: Double? = null,
    val centroidLongitude: Double? = null,
    val radius: Float? = null,
    val groupId: Long = -1,
    val groupOrder: Int = -1
) : Bookmarkable {

    /**
     * Copies the fields one by one. The copy equals its source and can then change its name and
     * position on its own.
     */
    constructor(equipment: Equipment) : this(
        equipment.id,
        equipment.type,
        equipment.name,
        equipment.latitude,
        equipment.longitude,
        equipment.normalizedName,
        equipment.code,
        equipment.subType,
        equipment.address,
        equipment.details,
        equipment.phone,
        equipment.url,
        equipment.weight,
        equipment.centroidLatitude,
        equipment.centroidLongitude,
        equipment.radius,
        equipment.groupId,
        equipment.groupOrder
    )

    val position: LatLng
        get() = LatLng(latitude, longitude)

    /**
     * Null unless both centroid coordinates are set.
     */
    val centroid: LatLng?
        get() = if (centroidLatitude != null && centroidLongitude != null) {
            LatLng(centroidLatitude, centroidLongitude)
        } else {
            null
        }

    override val bookmarkableId: Long
        get() = id

    /**
     * groupId and groupOrder default to -1 when not given.
     */
    override val bookmarkableGroupId: Long
        get() = groupId

    override val bookmarkableGroupOrder: Int
        get() = groupOrder

    /**
     * Compares types only; the ids don't matter.
     */
    override fun isSameType(t: Bookmarkable): Boolean {
        return type == t.type
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because of the javaClass check, a subclass instance never equals a plain Equipment with
        // the same id and type.
        if (other == null || javaClass != other.javaClass) return false

        other as Equipment

        return id == other.id && type == other.type
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal equipments share a hash: id 5 gives 31 * 5
        // = 155, plus the type's hash.
        return 31 * id.hashCode() + type.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        // The type is written as its id and read back through getTypeById. The !! there throws for
        // an id that no Type has.
        out.writeInt(type.id)
        out.writeString(name)
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        out.writeString(normalizedName)
        out.writeString(code)
        // Nullable numbers go through writeValue, which records null, and are read back with
        // readValue and a cast. Nullable strings use writeString, which also carries null.
        out.writeValue(subType)
        out.writeString(address)
        out.writeString(details)
        out.writeString(phone)
        out.writeString(url)
        out.writeValue(weight)
        out.writeValue(centroidLatitude)
        out.writeValue(centroidLongitude)
        out.writeValue(radius)
        out.writeLong(groupId)
        out.writeInt(groupOrder)
    }

    class Creator : Parcelable.Creator<Equipment> {
        /**
         * Reads the values in exactly the order writeToParcel writes them. name is read with !!,
         * which holds because name is non-null when written.
         */
        override fun createFromParcel(parcel: Parcel): Equipment = Equipment(
            parcel.readLong(),
            Type.getTypeById(parcel.readInt())!!,
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as Int?,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Float::class.java.classLoader) as Float?,
            parcel.readValue(Double::class.java.classLoader) as Double?,
            parcel.readValue(Double::class.java.classLoader) as Double?,
            parcel.readValue(Float::class.java.classLoader) as Float?,
            parcel.readLong(),
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<Equipment?> = arrayOfNulls(size)
    }

    enum class Type(
        val id: Int,
        val colorRes: Int,
        val iconRes: Int,
        val iconContainedRes: Int
    ) {
        TYPE_STOP(0, R.color.stop, R.drawable.ic_bus_24dp, R.drawable.ic_item_bus),
        TYPE_BIKE(1, R.color.bike, R.drawable.ic_bicycle, R.drawable.ic_item_bike),
        TYPE_PARK(2, R.color.park, R.drawable.ic_amenity_parking, R.drawable.ic_item_park),
        TYPE_PLACE(3, R.color.place, R.drawable.ic_favorite_24dp, R.drawable.ic_item_place_favorite),
        TYPE_EVENT(4, R.color.event, R.drawable.ic_item_event, R.drawable.ic_item_event);

        companion object {
            fun getTypeById(id: Int): Type? {
                // Scans the values in order and returns null for an unknown id.
                return values().firstOrNull { it.id == id }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Equipment> = Creator()

        /**
         * Returns the equipment itself; the type argument isn't used.
         */
        fun toBookMarkable(type: EquipmentType, equipment: Equipment): Bookmarkable {
            return equipment
        }
    }
}
