/*
 * Calls the user-account backend. The Retrofit service is created lazily on first use through the
 * base class, and requests are marked secured. Deleting the current user sends DELETE users/me
 * with both tokens as headers.
 */
package net.garvotia.settings.data.cloud

import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway

import retrofit2.http.DELETE
import retrofit2.http.Header

class UsersCloudGateway : AbstractCloudGateway<UsersCloudGateway.UsersService>("https://api.transit.example/") {

    private val service by lazy { getService(UsersService::class) }

    override fun isSecured() = true

    suspend fun deleteCurrentUser(userToken: String, firebaseToken: String) =
        service.deleteCurrentUser(userToken, firebaseToken)

    interface UsersService {
        @DELETE("users/me")
        suspend fun deleteCurrentUser(
            @Header("X-Nao-User-Token") userToken: String,
            @Header("X-Nao-Firebase-Token") firebaseToken: String,
        )
    }
}
