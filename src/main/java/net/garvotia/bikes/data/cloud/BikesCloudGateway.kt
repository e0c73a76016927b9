/*
 * Declares a Retrofit service whose getBikes issues a GET to bikes under the gateway's base URL,
 * and exposes it through getAll, which builds the service with the caller's context.
 */
package net.garvotia.bikes.data.cloud

import android.content.Context
import net.garvotia.bikes.data.model.Bike
import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway
import retrofit2.http.GET

class BikesCloudGateway : AbstractCloudGateway<BikesCloudGateway.BikesService>("https://api.transit.example/") {
    suspend fun getAll(context: Context): List<Bike> =
        getService(BikesService::class.java, context).getBikes()

    override fun isSecured() = true

    interface BikesService {
        @GET("bikes")
        suspend fun getBikes(): List<Bike>
    }
}
