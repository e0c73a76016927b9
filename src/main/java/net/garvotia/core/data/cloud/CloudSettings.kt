package net.garvotia.core.data.cloud

import java.net.URI

/**
 * Where the back-end is: the system property `garvotia.cloud.url` (e.g. "http://127.0.0.1:8080",
 * set by the tests and the start command that run the stand-in server of stubs/server) takes the
 * place of the scheme and host of every back-end URL, keeping its path and query. Unset, the
 * code's own URLs stand. `garvotia.traffic.api.key` likewise stands for
 * BuildConfig.GARVOTIA_TRAFFIC_API_KEY (a throwaway key made at test time).
 */
object CloudSettings {
    const val URL_PROPERTY = "garvotia.cloud.url"
    const val API_KEY_PROPERTY = "garvotia.traffic.api.key"

    fun url(url: String): String {
        // Trailing slashes are trimmed, because rawPath starts with one.
        val server = System.getProperty(URL_PROPERTY)?.trimEnd('/') ?: return url
        val uri = URI(url)
        return server + uri.rawPath.orEmpty() + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    fun apiKey(buildConfigKey: String): String = System.getProperty(API_KEY_PROPERTY) ?: buildConfigKey
}
