/*
 * Wraps the list of database versions that the API returns.
 */
package net.garvotia.updater.data.model

import com.google.gson.annotations.SerializedName

data class DatabaseVersions(
    @SerializedName("databases")
    var databases: List<DatabaseVersion>,
)
