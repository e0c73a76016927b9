/*
 * Carries a user's name, avatar and score, and can cross Android component boundaries as a
 * Parcelable. Each nullable Int is written as a presence flag followed by its value.
 * createFromParcel must read the fields back in exactly the order writeToParcel writes them.
 * asLeaderboardRow turns this user into a row marked as the caller's own.
 */
package net.garvotia.community.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class LeaderboardUser(
    @SerializedName("name")
    val name: String?,
    @SerializedName("avatar")
    val avatar: Int?,
    @SerializedName("score")
    val score: Int?,
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // Nullable ints are written as a presence flag followed by the value
        if (avatar == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(avatar)
        }
        if (score == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(score)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LeaderboardUser> {
        override fun createFromParcel(parcel: Parcel): LeaderboardUser {
            return LeaderboardUser(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
            )
        }

        override fun newArray(size: Int): Array<LeaderboardUser?> {
            return arrayOfNulls(size)
        }
    }

    fun asLeaderboardRow(): LeaderboardRow {
        // This user has no known rank, so rank stays null and rowId is 0. A missing score becomes
        // 0, so the row's non-null score holds.
        return LeaderboardRow(
            rank = null,
            rowId = 0,
            userName = name,
            avatar = avatar,
            score = score ?: 0,
            me = true,
        )
    }
}
