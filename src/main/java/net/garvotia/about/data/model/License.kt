/*
 * Name and URL of a license, mapped from JSON by Gson.
 */
package net.garvotia.about.data.model

import com.google.gson.annotations.SerializedName

data class License(
    @SerializedName("name") val name: String,
    @SerializedName("url") val url: String,
)
