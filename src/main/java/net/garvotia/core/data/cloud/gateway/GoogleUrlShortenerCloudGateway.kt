/*
 * Resolves a short URL to its long form with one GET on the url endpoint, passing the build's web
 * API key as a query parameter and returning null when the body or its longUrl field is absent.
 */
package net.garvotia.core.data.cloud.gateway

import com.google.gson.annotations.SerializedName
import net.garvotia.BuildConfig
import retrofit2.http.GET
import retrofit2.http.Query

class GoogleUrlShortenerCloudGateway : AbstractCloudGateway<GoogleUrlShortenerCloudGateway.UrlShortenerService>("https://www.googleapis.com/urlshortener/v1/") {

    companion object

    interface UrlShortenerService {
        @GET("url")
        suspend fun getLongUrl(@Query("shortUrl") shortUrl: String, @Query("key") key: String): UrlResult?
    }

    inner class UrlResult {

        @SerializedName("longUrl")
        var longUrl: String? = null

    }

    suspend fun longUrl(shortUrl: String): String? {
        // No context is passed, so this client has no response cache.
        val service = getService(UrlShortenerService::class)
        val apiKey = BuildConfig.GOOGLE_WEB_API_KEY
        val result = service.getLongUrl(shortUrl, apiKey)

        return result?.longUrl
    }
}
