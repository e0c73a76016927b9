/*
 * Names a place an alert is tied to (agency, route, direction and stop) by code and label, with
 * JSON keys mapped for Gson. Lists sort by the local order field through compareTo, not by any of
 * the codes. Gson skips transient fields by default, so order never comes from JSON and must be
 * set by the caller. It still travels through the Parcel, whose write and read sequences must stay
 * in step.
 */
package net.garvotia.alerts.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AlertEntity(
    @SerializedName("agencyCode")
    var agencyCode: String? = null,
    @SerializedName("routeCode")
    var routeCode: String? = null,
    @SerializedName("routeLabel")
    var routeLabel: String? = null,
    @SerializedName("routeColor")
    var routeColor: String? = null,
    @SerializedName("routeDecoration")
    var routeDecoration: Int? = null,
    @SerializedName("directionCode")
    var directionCode: String? = null,
    @SerializedName("directionLabel")
    var directionLabel: String? = null,
    @SerializedName("stopCode")
    var stopCode: String? = null,
    @SerializedName("stopLabel")
    var stopLabel: String? = null,
    private val decorationResId: Int = 0,
    @Transient
    var order: Int = 0,
) : Comparable<AlertEntity>, Parcelable {

    /**
     * Only order is compared. For example, order 2 against order 5 gives a negative result, so the
     * first sorts earlier. Ties give 0 even when the other fields differ.
     */
    override fun compareTo(other: AlertEntity): Int {
        return order.compareTo(other.order)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the exact read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(agencyCode)
        parcel.writeString(routeCode)
        parcel.writeString(routeLabel)
        parcel.writeString(routeColor)
        // Presence flag, followed by the value when set
        val decoration = routeDecoration
        if (decoration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(decoration)
        }
        parcel.writeString(directionCode)
        parcel.writeString(directionLabel)
        parcel.writeString(stopCode)
        parcel.writeString(stopLabel)
        // decorationResId is private and cannot be null, so it is written as a bare int with no
        // flag. This keeps it across parcel copies.
        parcel.writeInt(decorationResId)
        // order is written here even though JSON omits it, so sorting survives the trip through
        // the parcel.
        parcel.writeInt(order)
    }


    companion object CREATOR : Parcelable.Creator<AlertEntity> {
        /**
         * Every string here is nullable, so nothing throws on null. routeDecoration takes its
         * value from the second int only when the flag is non-zero.
         */
        override fun createFromParcel(parcel: Parcel): AlertEntity {
            return AlertEntity(
                agencyCode = parcel.readString(),
                routeCode = parcel.readString(),
                routeLabel = parcel.readString(),
                routeColor = parcel.readString(),
                routeDecoration = if (parcel.readInt() == 0) null else parcel.readInt(),
                directionCode = parcel.readString(),
                directionLabel = parcel.readString(),
                stopCode = parcel.readString(),
                stopLabel = parcel.readString(),
                decorationResId = parcel.readInt(),
                order = parcel.readInt(),
            )
        }

        override fun newArray(size: Int): Array<AlertEntity?> {
            return arrayOfNulls(size)
        }
    }
}
