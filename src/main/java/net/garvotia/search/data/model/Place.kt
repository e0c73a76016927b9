/*
 * Models a search place that Gson can fill from JSON fields and that can be passed between Android
 * components as a Parcel. A nullable raw type is resolved to ADDRESS by the type getter, and every
 * flag, equals and hashCode use that resolved value. Equality looks only at type, name and
 * address, so id, coordinates and amenity never tell two places apart. writeToParcel and Creator
 * must keep the same field order, with a 0/1 flag before the optional type name.
 */
package net.garvotia.search.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Représente un lieu, que ce soit une adresse, un arrêt ou un lieu favori.
 */
data class Place(
    @SerializedName("id") var id: Long,
    @SerializedName("name") var name: String? = null,
    @SerializedName("address") var address: String?,
    @SerializedName("latitude") var latitude: Double,
    @SerializedName("longitude") var longitude: Double,
    @SerializedName("amenity") val amenity: String?,
    @SerializedName("type") private val _type: Type?
) : PlaceResultItem, Parcelable {

    /**
     * A missing or null JSON type reads as ADDRESS, so a place with null _type equals one whose
     * type was explicitly ADDRESS.
     */
    val type: Type
        get() = _type ?: Type.ADDRESS

    override val placeResultId: Long
        get() = id

    val isCurrentLocation: Boolean
        get() = Type.CURRENT_LOCATION == type

    val isEvent: Boolean
        get() = Type.EVENT == type

    val isFavorite: Boolean
        get() = Type.FAVORITE == type

    enum class Type {
        /**
         * La position actuelle.
         */
        CURRENT_LOCATION,

        /**
         * Adresse sans correspondance.
         */
        ADDRESS,

        /**
         * Arrêt.
         */
        STOP,
        BIKE,
        PARK,
        FAVORITE,

        /**
         * Évènement.
         */
        EVENT,

        /**
         * Dernière recherche.
         */
        HISTORY,
    }

    /**
     * Two places with the same resolved type, name and address are equal even when their ids or
     * coordinates differ.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other == null || Place::class.java != other.javaClass) false
        else {
            other as Place
            if (type != other.type) false
            else if (name != other.name) false
            else address == other.address
        }
    }

    /**
     * Hashes the same three fields equals compares, so equal places hash alike; a null name or
     * address contributes 0.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A null type is written as 0 and a set one as 1 followed by its enum name, so reading back
     * keeps null distinct from ADDRESS.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(name)
        out.writeString(address)
        out.writeDouble(latitude)
        out.writeDouble(longitude)
        out.writeString(amenity)
        if (_type == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(_type.name)
        }
    }

    class Creator : Parcelable.Creator<Place> {
        /**
         * Reads in exactly the order writeToParcel writes; Type.valueOf throws if the stored name
         * matches no current constant.
         */
        override fun createFromParcel(`in`: Parcel): Place {
            return Place(
                `in`.readLong(),
                `in`.readString(),
                `in`.readString(),
                `in`.readDouble(),
                `in`.readDouble(),
                `in`.readString(),
                if (`in`.readInt() == 0) null
                else Type.valueOf(`in`.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<Place?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        const val AMENITY_PLACE = "place"
        const val AMENITY_EQUIPMENT = "equipment"
        const val AMENITY_SCHOOL = "school"
        const val AMENITY_MUSEUM = "museum"
        const val AMENITY_LIBRARY = "library"
        const val AMENITY_CINEMA = "cinema"
        const val AMENITY_THEATER = "theater"
        const val AMENITY_MUSIC = "music"
        const val AMENITY_BUS_STOP = "bus_stop"
        const val AMENITY_TRAIN_STATION = "train_station"
        const val AMENITY_HOTEL = "hotel"
        const val AMENITY_FOOD = "food"
        const val AMENITY_CAFE = "cafe"
        const val AMENITY_BAR = "bar"
        const val AMENITY_PUB = "pub"
        const val AMENITY_MARKETPLACE = "store"
        const val AMENITY_PARKING = "parking"
        const val AMENITY_AIRPORT = "airport"
        const val AMENITY_HEALTH = "health"
        const val AMENITY_ADMINISTRATIVE = "administrative"

        /**
         * Nom de l'amenity pour la localisation actuelle.
         */
        const val AMENITY_ME = "me"

        /**
         * Builds the entry for the user's own position with id -1 and latitude and longitude 0.0,
         * tagged AMENITY_ME and CURRENT_LOCATION so isCurrentLocation is true.
         */
        fun createCurrentLocationPlace(name: String): Place {
            return Place(
                id = -1L,
                name = name,
                latitude = 0.0,
                longitude = 0.0,
                address = null,
                amenity = AMENITY_ME,
                _type = Type.CURRENT_LOCATION
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Place> = Creator()
    }
}
