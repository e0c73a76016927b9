/*
 * Holds a place a search can use: an optional label, coordinates and address, plus flags for the
 * device's current location and for bookmarking. The helper checks build on each other, and
 * isReadyForSearch needs both a location and a label. The Parcelable code writes and reads the
 * five fields so an instance can travel in a Bundle or Intent.
 */
package net.garvotia.core.data.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng

data class LatLngExt(var label: String? = null,
                     var latLng: LatLng? = null,
                     var address: String? = null,
                     var isCurrentLocation: Boolean = false,
                     var isBookmarkable: Boolean = false
) : Parcelable {

    /**
     * A current-location entry counts as located even while latLng is still null.
     */
    fun hasLocation(): Boolean {
        return latLng != null || isCurrentLocation
    }

    fun hasAddress(): Boolean {
        return !TextUtils.isEmpty(address)
    }

    fun hasLabel(): Boolean {
        return !TextUtils.isEmpty(label)
    }

    fun isReadyForSearch(): Boolean {
        return hasLocation() && hasLabel()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the reads in createFromParcel. Booleans are written as 1 or
     * 0 ints.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(label)
        dest.writeParcelable(latLng, flags)
        dest.writeString(address)
        dest.writeInt(if (this.isCurrentLocation) 1 else 0)
        dest.writeInt(if (this.isBookmarkable) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LatLngExt> = object : Parcelable.Creator<LatLngExt> {
            override fun createFromParcel(source: Parcel): LatLngExt {
                return LatLngExt(
                    source.readString(),
                    source.readParcelable<LatLng>(LatLngExt::class.java.classLoader),
                    source.readString(),
                    source.readInt() != 0,
                    source.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<LatLngExt?> {
                return arrayOfNulls(size)
            }
        }
    }

}
