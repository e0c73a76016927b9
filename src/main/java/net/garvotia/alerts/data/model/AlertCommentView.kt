/*
 * Holds one comment on an alert. Gson fills its fields from JSON keys named in @SerializedName,
 * and Parcelable lets it be passed through a Parcel. writeToParcel writes the fields in a fixed
 * order and CREATOR.createFromParcel reads them back in that same order, so the two must always
 * change together.
 */
package net.garvotia.alerts.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.Date

data class AlertCommentView(
    @SerializedName("alertCommentId")
    val alertCommentId: String,
    @SerializedName("alertId")
    val alertId: String,
    @SerializedName("createdAt")
    val createdAt: Date,
    @SerializedName("comment")
    val comment: String,
    @SerializedName("userIsMe")
    val userIsMe: Boolean,
    @SerializedName("userName")
    val userName: String? = null,
    @SerializedName("userAvatar")
    val userAvatar: Int? = null,
    @SerializedName("likesCount")
    val likesCount: Int,
    @SerializedName("likedByMe")
    val likedByMe: Boolean,
    @SerializedName("deleted")
    val deleted: Boolean = false,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel stores no field names. Moving one write here without the matching read shifts every
     * later value by one slot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(alertCommentId)
        parcel.writeString(alertId)
        // The Date is written with Java serialization, and the reader casts readSerializable back
        // to Date.
        parcel.writeSerializable(createdAt)
        parcel.writeString(comment)
        // Booleans are stored as 1 or 0. On reading, any non-zero int counts as true.
        parcel.writeInt(if (userIsMe) 1 else 0)
        // Parcel.writeString accepts null, and readString returns null for that slot, so no
        // presence flag is needed here.
        parcel.writeString(userName)
        // Presence flag, followed by the value when set
        if (userAvatar == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(userAvatar)
        }
        parcel.writeInt(likesCount)
        parcel.writeInt(if (likedByMe) 1 else 0)
        parcel.writeInt(if (deleted) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<AlertCommentView> {
        override fun createFromParcel(parcel: Parcel): AlertCommentView {
            // Reads run in exactly the write order. The !! on alertCommentId, alertId and comment
            // throws NullPointerException if a null string sits in those slots. userAvatar reads
            // its flag first, then reads a second int only when the flag is non-zero.
            return AlertCommentView(
                alertCommentId = parcel.readString()!!,
                alertId = parcel.readString()!!,
                createdAt = parcel.readSerializable() as Date,
                comment = parcel.readString()!!,
                userIsMe = parcel.readInt() != 0,
                userName = parcel.readString(),
                userAvatar = if (parcel.readInt() == 0) null else parcel.readInt(),
                likesCount = parcel.readInt(),
                likedByMe = parcel.readInt() != 0,
                deleted = parcel.readInt() != 0,
            )
        }

        /**
         * Every slot of the returned array starts as null.
         */
        override fun newArray(size: Int): Array<AlertCommentView?> {
            return arrayOfNulls(size)
        }
    }
}
