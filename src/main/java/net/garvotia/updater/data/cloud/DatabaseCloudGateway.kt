/*
 * Fetches the published database list from the remote API and picks the newest entry whose mode
 * and major version match the local database. A non-null mode argument replaces the locally stored
 * mode, and noCache sends a no-cache Cache-Control header. Entries are ranked with
 * DatabaseVersion.versionCompare, and finding no match throws DatabaseNotFoundException.
 */
package net.garvotia.updater.data.cloud

import android.content.Context

import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.updater.data.model.DatabaseVersion
import net.garvotia.updater.data.model.DatabaseVersions
import net.garvotia.updater.domain.DatabaseNotFoundException

import retrofit2.http.GET
import retrofit2.http.Header

class DatabaseCloudGateway : AbstractCloudGateway<DatabaseCloudGateway.DatabaseService>("https://api.garvotia.net/") {

    suspend fun getLastDatabaseVersion(
        context: Context,
        mode: String? = null,
        noCache: Boolean = false
    ): DatabaseVersion {
        val gateway = MetaDatabaseGateway()
        val mode = mode ?: gateway.getDatabaseMode()
        // The major version is the text before the first dot, so "3.2.1" gives "3", and it is
        // compared as a string.
        val majorVersion = gateway.getDatabaseVersion().split('.')[0]
        return getService(DatabaseService::class, context).databases(if (noCache) "no-cache" else null).databases
            .filter {
                it.mode.equals(mode, ignoreCase = true)
                        && it.version.split('.')[0] == majorVersion
            }
            .maxWithOrNull { a, b -> DatabaseVersion.versionCompare(a.version, b.version) }
            ?: throw DatabaseNotFoundException("No database found for major version '$majorVersion'")
    }

    interface DatabaseService {
        @GET("databases")
        suspend fun databases(
            @Header("Cache-Control") cache: String?
        ): DatabaseVersions
    }

}
