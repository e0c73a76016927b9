/*
 * Turns a map link into a LatLngExt holding a place name, coordinates or both. parseUri picks a
 * route by scheme: geo URIs are matched against a coordinate pattern, and http(s) URIs are parsed
 * as regular links, with goo.gl links first expanded through the shortener gateway. The resolving
 * helpers return null when nothing usable is found, and parseUri turns that null into an
 * IllegalStateException. No state is kept between calls.
 */
package net.garvotia.core.domain

import android.net.Uri
import android.text.TextUtils
import com.google.android.gms.maps.model.LatLng
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.regex.Pattern
import net.garvotia.core.data.cloud.gateway.GoogleUrlShortenerCloudGateway
import net.garvotia.core.data.model.LatLngExt
import timber.log.Timber

class MapRouterController {

    /**
     * Callers never receive null: a missing scheme, an unknown scheme or an unparseable link all
     * end in IllegalStateException.
     */
    suspend fun parseUri(uri: Uri): LatLngExt =
        when (uri.scheme) {
            null -> throw IllegalStateException(String.format("Unknown uri : %s", uri.toString()))
            "geo" -> routeGeoScheme(uri)
            "http", "https" -> resolveHttpScheme(uri)
            else -> null
        } ?: throw IllegalStateException(String.format("Can't parse uri : %s", uri.toString()))

    private suspend fun resolveHttpScheme(uri: Uri): LatLngExt? =
        if ("goo.gl" == uri.host) {
            resolveShortUrl(uri)
        } else {
            resolveRegularUrl(uri)
        }

    private suspend fun resolveShortUrl(uri: Uri): LatLngExt? {
        // A new gateway is created for every call, and an empty or null long URL yields null.
        val gateway = GoogleUrlShortenerCloudGateway()
        val retrievedUri = gateway.longUrl(uri.toString())
        return if (TextUtils.isEmpty(retrievedUri)) {
            Timber.w("No long url found.")
            null
        } else {
            // The expanded link goes straight to regular parsing, so its scheme and host are not
            // checked again.
            resolveRegularUrl(Uri.parse(retrievedUri))
        }
    }

    private fun resolveRegularUrl(uri: Uri): LatLngExt? {
        // A q parameter takes precedence, so a /maps/place path is ignored whenever q is present.
        return if (uri.queryParameterNames.contains("q")) {
            resolveQuery(uri.getQueryParameter("q")!!)
        } else {
            val segments = uri.pathSegments
            // For example, /maps/place/Some+Cafe/48.85,2.29 gives the name "Some Cafe" and
            // destination 48.85,2.29. The destination is null when the fourth segment holds no
            // usable pair.
            if (segments.size >= 4 && "maps" == segments[0] && "place" == segments[1]) {
                val name = urldecode(segments[2])
                val destination = extractLatLng(segments[3])
                LatLngExt(name, destination, name)
            } else {
                null
            }
        }
    }

    private fun urldecode(source: String): String {
        var result: String
        try {
            result = URLDecoder.decode(source, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Timber.e(e, "urldecode " + e.message)
            result = source
        }

        return result
    }

    private fun resolveQuery(query: String): LatLngExt? {
        val latLngPattern = Pattern.compile("(-?[0-9\\.]*),(-?[0-9\\.]*)")
        val matcher = latLngPattern.matcher(query)
        return if (matcher.matches()) {
            val lat = matcher.group(1)
            val lng = matcher.group(2)

            try {
                LatLngExt(query, LatLng(lat.toDouble(), lng.toDouble()))
            } catch (e: NumberFormatException) {
                Timber.e(e, "resolveQuery " + e.message)
                null
            }

        } else {
            LatLngExt(query, null, query)
        }
    }

    private fun routeGeoScheme(uri: Uri): LatLngExt? =
        uri.toString().let {
            // For "geo:0,0?q=48.8,2.3(Home)", the source pair "0,0" is rejected, so the result is
            // 48.8,2.3 named Home. For "geo:47.2,-1.5", the source pair is used and the name is
            // null.
            val pattern = Pattern.compile("geo:(-?[0-9\\.]*),(-?[0-9\\.]*)(?:\\?q=(-?[0-9\\.]*),(-?[0-9\\.]*)(?:\\((.*)\\))?)?")
            val matcher = pattern.matcher(it)

            if (matcher.matches()) {
                val latSrc = matcher.group(1)
                val lngSrc = matcher.group(2)
                val latDst = matcher.group(3)
                val lngDst = matcher.group(4)
                val name = matcher.group(5)
                try {
                    // The query part is optional, so its groups may be missing
                    val lat = firstNonEmpty(latSrc, latDst.orEmpty()).toDouble()
                    val lng = firstNonEmpty(lngSrc, lngDst.orEmpty()).toDouble()
                    LatLngExt(name, LatLng(lat, lng))
                } catch (e: NumberFormatException) {
                    Timber.e(e, "routeGeoScheme " + e.message)
                    null
                }

            } else {
                // Coordinates followed by other parameters, such as "geo:47.2,-1.5?z=15", keep their
                // position. A geo URI without coordinates, such as "geo:0,0?q=Some+Place", keeps the
                // decoded query text as the name.
                val query = uri.query
                // A "q=" query is never read as coordinates here. Otherwise the first pair in the
                // scheme-specific part, which still includes the query, is used.
                val latLng = if (query == null || query.startsWith("q=")) null else extractLatLng(uri.schemeSpecificPart)
                if (latLng != null) {
                    LatLngExt(latLng = latLng)
                } else if (!TextUtils.isEmpty(query)) {
                    val latLngQuery = if (query!!.startsWith("q=")) query.substring(2) else query
                    val name = urldecode(latLngQuery)
                    LatLngExt(name, null, name)
                } else {
                    null
                }
            }
        }

    private fun extractLatLng(source: String): LatLng? {
        var result: LatLng? = null
        val latLngPattern = Pattern.compile("(-?[0-9\\.]*),(-?[0-9\\.]*)")
        val matcher = latLngPattern.matcher(source)
        // find takes the first comma-separated pair anywhere in the text. A side that is empty or
        // exactly "0" gives null, while "0.0" is accepted.
        if (matcher.find()) {
            val latSrc = matcher.group(1)
            val lngSrc = matcher.group(2)
            if (isValidCoordinate(latSrc) && isValidCoordinate(lngSrc)) {
                try {
                    result = LatLng(java.lang.Double.parseDouble(latSrc), java.lang.Double.parseDouble(lngSrc))
                } catch (e: NumberFormatException) {
                    Timber.e("extractLatLng " + e.message)
                }

            }
        }

        return result
    }

    companion object {
        /**
         * Example: firstNonEmpty("0", "48.8") returns "48.8", and firstNonEmpty("47.2", "48.8")
         * returns "47.2".
         */
        private fun firstNonEmpty(value1: String, value2: String): String {
            return if (isValidCoordinate(value1)) value1 else value2
        }

        private fun isValidCoordinate(coordinate: String?): Boolean {
            return !TextUtils.isEmpty(coordinate) && "0" != coordinate
        }
    }

}
