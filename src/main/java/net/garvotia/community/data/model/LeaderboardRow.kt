/*
 * Describes one leaderboard line as Gson reads it from JSON, with each key matching its property
 * name and score and rowId required as non-null ints.
 */
package net.garvotia.community.data.model

import com.google.gson.annotations.SerializedName

data class LeaderboardRow(
    @SerializedName("rank")
    val rank: Int?,
    @SerializedName("userName")
    val userName: String?,
    @SerializedName("avatar")
    val avatar: Int?,
    @SerializedName("score")
    val score: Int,
    @SerializedName("me")
    val me: Boolean? = false,
    @SerializedName("rowId")
    val rowId: Int,
)
