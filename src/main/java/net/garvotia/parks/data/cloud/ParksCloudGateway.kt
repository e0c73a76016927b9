/*
 * Exposes the parks endpoint as a Retrofit service, which the base gateway builds for the given
 * context, and marks this gateway as secured.
 */
package net.garvotia.parks.data.cloud

import android.content.Context
import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway
import net.garvotia.parks.data.model.Park
import retrofit2.http.GET

class ParksCloudGateway : AbstractCloudGateway<ParksCloudGateway.ParksService>("https://api.transit-service.example/") {
    interface ParksService {
        @GET("parks")
        suspend fun getParks(): List<Park>
    }

    suspend fun getAll(context: Context): List<Park> {
        return getService(ParksService::class.java, context).getParks()
    }

    /**
     * Always true, so every call through this gateway is reported as secured.
     */
    override fun isSecured(): Boolean {
        return true
    }
}
