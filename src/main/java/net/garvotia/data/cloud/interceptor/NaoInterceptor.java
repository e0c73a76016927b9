/*
 * Adds a User-Agent header, built from the app identifier and device details, to every outgoing
 * request, and adds a user token header whenever a token has been set.
 */
package net.garvotia.data.cloud.interceptor;

import android.os.Build;

import java.io.IOException;
import java.util.Locale;

import net.garvotia.utils.WordUtils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Intercepteur HTTP de l'API NAO.
 */
public class NaoInterceptor implements Interceptor {

    /**
     * Static, so a token set through setUserToken applies to every instance and is read again on
     * each request; setting null stops the header.
     */
    private static String sUserToken;

    private String mUserAgent = String.format(Locale.ENGLISH, "%s (Android %s; %s %s)",
            "garvotia-android/4.7.0.638",
            Build.VERSION.RELEASE,
            WordUtils.capitalizeFirstLetter(Build.MANUFACTURER),
            WordUtils.capitalizeFirstLetter(Build.MODEL));

    public static void setUserToken(String userToken) {
        sUserToken = userToken;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {

        // newBuilder starts from the incoming request, so its other headers and body are carried
        // over.
        final Request.Builder requestBuilder = chain.request().newBuilder()
                .addHeader("User-Agent", mUserAgent);

        if (sUserToken != null) {
            requestBuilder.addHeader("X-Nao-User-Token", sUserToken);
        }

        return chain.proceed(requestBuilder.build());
    }

}
