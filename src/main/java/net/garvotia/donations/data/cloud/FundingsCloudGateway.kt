/*
 * Fetches the current Fundings record from the fundings endpoint through a Retrofit service that
 * the base gateway builds.
 */
package net.garvotia.donations.data.cloud

import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway
import net.garvotia.donations.data.model.Fundings

import retrofit2.http.GET

class FundingsCloudGateway : AbstractCloudGateway<FundingsCloudGateway.FundingsService>(
    endPoint = "https://api.busapp.example/"
) {

    suspend fun get(): Fundings = getService(FundingsService::class.java).get()

    interface FundingsService {
        @GET("fundings")
        suspend fun get(): Fundings
    }
}
