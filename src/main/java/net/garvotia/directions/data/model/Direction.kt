/*
 * Holds one direction's row data and passes it between components as a Parcelable. Equality and
 * hashing use only id. The parcel writer and CREATOR must handle the seven fields in the same
 * order.
 */
package net.garvotia.directions.data.model

import android.os.Parcel
import android.os.Parcelable

data class Direction(
    val id: Long,
    val serviceId: Long,
    var code: String,
    val routeId: Long,
    val routeCode: String,
    val name: String,
    val serviceCode: String,
) : Parcelable {

    /**
     * Two instances with the same id are equal even if their names or codes differ, which keeps
     * equals consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        return id == (other as Direction).id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel reads the fields by position, so any reordering here must be mirrored
     * there.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeLong(serviceId)
        out.writeString(code)
        out.writeLong(routeId)
        out.writeString(routeCode)
        out.writeString(name)
        out.writeString(serviceCode)
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Direction> = object : Parcelable.Creator<Direction> {
            // Each !! relies on the string having been written non-null, which writeToParcel
            // guarantees for these non-null fields.
            override fun createFromParcel(parcel: Parcel): Direction {
                return Direction(
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                )
            }

            override fun newArray(size: Int): Array<Direction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
