/*
 * Fetches the remote app version through a Retrofit interface whose call suspends instead of
 * blocking the caller.
 */
package net.garvotia.feedbacks.data.cloud

import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway
import net.garvotia.feedbacks.data.model.Version

import retrofit2.http.GET

class VersionCloudGateway : AbstractCloudGateway<VersionCloudGateway.VersionService>("https://api.transit.example/") {

    suspend fun getVersion(): Version {
        // The service is taken from the inherited gateway on every call and then awaited.
        return getService(VersionService::class.java).get()
    }

    interface VersionService {
        @GET("version")
        suspend fun get(): Version
    }
}
