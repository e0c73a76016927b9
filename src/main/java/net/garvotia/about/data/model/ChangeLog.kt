/*
 * One changelog entry, mapped from JSON by the serialized names and Parcelable for bundles; wear
 * and url may be absent and stay null.
 */
package net.garvotia.about.data.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class ChangeLog(
    @SerializedName("version") val version: String,
    @SerializedName("date") val date: String,
    @SerializedName("wear") val wear: Boolean? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("changes") val changes: List<String>,
) : Parcelable
