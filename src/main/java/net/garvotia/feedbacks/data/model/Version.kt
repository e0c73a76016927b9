/*
 * Holds a version code and an optional name, read from JSON by Gson and passed between Android
 * components as a Parcelable.
 */
package net.garvotia.feedbacks.data.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
class Version(
    @SerializedName("versionCode")
    val versionCode: Int,
    @SerializedName("versionName")
    val versionName: String?
) : Parcelable
