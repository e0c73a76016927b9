/*
 * Holds one donation as Gson parses it from the cloud, and passes it between Android components as
 * a Parcelable. The SKU constants name the donation products.
 */
package net.garvotia.donations.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

data class Donation(
        @SerializedName("date")
        var date: Date,

        @SerializedName("sku")
        var sku: String,

        @SerializedName("displayName")
        var displayName: String?
) : Parcelable {

    companion object {
        /**
         * The Play Billing static test product, which always completes as purchased.
         */
        const val SKU_DEBUG = "android.test.purchased"
        const val SKU_SATMM = "donate.satmm.1"
        const val SKU_COFFEE = "donate.coffee.1"
        const val SKU_BEER = "donate.beer.1"
        const val SKU_MEAL = "donate.meal.1"
        const val SKU_MOJITO = "donate.mojito.1"
        const val SKU_CANDY = "donate.candy.1"

        @JvmField
        val CREATOR = object : Parcelable.Creator<Donation> {
            // Reads fields in exactly the order writeToParcel writes them: date as a Serializable,
            // then sku, then displayName. The !! assumes sku was written non-null.
            override fun createFromParcel(parcel: Parcel) =
                    Donation(
                            date = parcel.readSerializable() as Date,
                            sku = parcel.readString()!!,
                            displayName = parcel.readString()
                    )

            override fun newArray(size: Int): Array<Donation?> =
                    arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Any change to this write order must be mirrored in CREATOR.createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(date)
        out.writeString(sku)
        out.writeString(displayName)
    }
}
