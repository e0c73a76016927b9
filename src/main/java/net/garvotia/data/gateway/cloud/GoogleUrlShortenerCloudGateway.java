/*
 * Expands a short URL by calling the Google URL Shortener "url" endpoint with the short URL and an
 * API key, then returns the longUrl field of the JSON reply.
 */
package net.garvotia.data.gateway.cloud;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import net.garvotia.BuildConfig;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Google UrlShortener cloud gateway.
 */
public class GoogleUrlShortenerCloudGateway extends AbstractCloudGateway<GoogleUrlShortenerCloudGateway.UrlShortenerService> {

    public GoogleUrlShortenerCloudGateway() {
        super("https://www.googleapis.com/urlshortener/v1/");
    }

    /**
     * Expands a short URL.
     *
     * @param shortUrl The short URL
     * @return The long URL
     */
    public Single<String> longUrl(final String shortUrl) {
        // No context is passed, so there is no HTTP disk cache, and the request runs on an io
        // thread.
        return getService(UrlShortenerService.class).observeOn(Schedulers.io())
                .flatMap(service -> service.getLongUrl(shortUrl, BuildConfig.GOOGLE_WEB_API_KEY))
                .map(result -> result.longUrl);
    }

    private class UrlResult {
        @SerializedName("longUrl")
        String longUrl;
    }

    interface UrlShortenerService {
        @GET("url")
        Single<UrlResult> getLongUrl(@Query("shortUrl") String shortUrl, @Query("key") String apiKey);
    }

}
