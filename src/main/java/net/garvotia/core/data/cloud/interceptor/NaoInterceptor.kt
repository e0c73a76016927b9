/*
 * Adds a User-Agent header to every outgoing OkHttp request, plus an "X-Nao-User-Token" header
 * when a token is known. The token comes from the constructor override if given, otherwise from
 * the companion field that setUserToken fills and that all instances share.
 */
package net.garvotia.core.data.cloud.interceptor

import android.os.Build

import net.garvotia.core.domain.capitalizeFirstLetter

import okhttp3.Interceptor
import okhttp3.Response

class NaoInterceptor(
    private var overrideUserToken: String? = null,
) : Interceptor {

    /**
     * Built once per interceptor, e.g. "garvotia-android/5.2.0.1010 (Android 14; Google Pixel
     * 7)".
     */
    private val userAgent = run {
        val model: String = Build.MODEL.capitalizeFirstLetter()
        val manufacturer: String = Build.MANUFACTURER.capitalizeFirstLetter()

        String.format(
            java.util.Locale.ENGLISH,
            "%s (Android %s; %s %s)",
            "garvotia-android/5.2.0.1010",
            Build.VERSION.RELEASE,
            manufacturer,
            model
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val requestBuilder = originalRequest.newBuilder()
            .addHeader("User-Agent", userAgent)

        // The override wins: with override "abc" and a shared token "xyz", the header carries
        // "abc".
        val userToken = overrideUserToken ?: sUserToken
        // addHeader appends rather than replaces, so a request that already sets the token keeps
        // only its own value.
        if (userToken != null && originalRequest.headers["X-Nao-User-Token"] == null) {
            requestBuilder.addHeader("X-Nao-User-Token", userToken)
        }

        val request = requestBuilder.build()

        return chain.proceed(request)
    }

    companion object {
        private var sUserToken: String? = null

        fun setUserToken(userToken: String) {
            sUserToken = userToken
        }
    }
}
