package net.garvotia.itineraries.domain

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import java.util.ArrayList

import kotlin.math.roundToInt

/**
 * Class for encoding and decoding a list of points into an encoded polyline string.
 */
object PolylineDecoder {
    /**
     * Encoded coordinates carry five decimal places, e.g. 47.21812 becomes 4721812.
     */
    private const val FLOAT_FACTOR = 100000.0

    /**
     * Decodes a [String] that represents an encoded list of points into a [List]
     * of [LatLng].
     *
     * @param encoded [String] representing the path of points.
     * @return a [List] of [LatLng] in the ordered provided into the [String].
     */
    fun decode(encoded: String): List<LatLng> {
        val len = encoded.length

        val path: MutableList<LatLng> = ArrayList()
        var index = 0
        var lat = 0
        var lng = 0

        while (index < len) {
            var result = 0
            var shift = 0
            var b: Int
            do {
                // Each character carries 5 payload bits plus 63. A 0x20 bit means another chunk
                // follows. Truncated input runs past the end and throws.
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            // Zigzag decoding: an odd result is negative, e.g. 3 gives -2 and 4 gives 2. The value
            // is a delta added to the previous coordinate.
            lat += if ((result and 1) != 0) (result shr 1).inv() else result shr 1

            result = 0
            shift = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            lng += if ((result and 1) != 0) (result shr 1).inv() else result shr 1

            path.add(LatLng(lat / FLOAT_FACTOR, lng / FLOAT_FACTOR))
        }

        return path
    }

    /**
     * Encodes a [List] of [LatLng] into a [String] following Google's Encoded
     * Polyline Algorithm Format.
     *
     * @param path [List] of points to encode into a [String].
     * @return The list of [LatLng] encoded as a [String].
     */
    fun encode(path: List<LatLng>): String {
        var lastLat: Long = 0
        var lastLng: Long = 0

        val result = StringBuffer()

        for (point in path) {
            // Rounding to integers before taking differences keeps errors from accumulating along
            // the path.
            val lat = (point.latitude * FLOAT_FACTOR).roundToInt()
            val lng = (point.longitude * FLOAT_FACTOR).roundToInt()

            val dLat = lat - lastLat
            val dLng = lng - lastLng

            encode(dLat, result)
            encode(dLng, result)

            lastLat = lat.toLong()
            lastLng = lng.toLong()
        }
        return result.toString()
    }

    private fun encode(v: Long, result: StringBuffer) {
        var value = v
        // Zigzag encoding: shift left, then invert negatives, so the sign ends up in the low bit.
        // For example, -1 becomes 1 and 1 becomes 2.
        value = value shl 1
        if (v < 0) {
            value = value.inv()
        }
        while (value >= 0x20) {
            // Every chunk except the last gets the 0x20 continuation bit, written least
            // significant first.
            result.append(Character.toChars(( (value and 0x1f) or 0x20).toInt() + 63))
            value = value shr 5
        }
        result.append(Character.toChars(value.toInt() + 63))
    }

    fun computeBounds(points: List<LatLng>): LatLngBounds {
        // These start at the opposite extremes, so the first point sets all four bounds. With an
        // empty list, the widening below turns the inverted values into a minimal box at 0, 0.
        var maxLat = -90F
        var minLat = 90F
        var maxLng = -180F
        var minLng = 180F

        points.forEach { latLng ->
            minLat = minLat.toDouble().coerceAtMost(latLng.latitude).toFloat()
            maxLat = maxLat.toDouble().coerceAtLeast(latLng.latitude).toFloat()
            minLng = minLng.toDouble().coerceAtMost(latLng.longitude).toFloat()
            maxLng = maxLng.toDouble().coerceAtLeast(latLng.longitude).toFloat()
        }

        // Widen a too narrow span so the bounds keep a minimal size
        val latDelta = maxLat - minLat
        // Single-point or collinear paths would otherwise give zero-size bounds.
        if (latDelta < 0.001F) {
            val delta = (0.001F - latDelta) / 2F
            maxLat += delta
            minLat -= delta
        }

        val lngDelta = maxLng - minLng
        if (lngDelta < 0.001F) {
            val delta = (0.001F - lngDelta) / 2F
            maxLng += delta
            minLng -= delta
        }

        val ne = LatLng(maxLat.toDouble(), maxLng.toDouble())
        val sw = LatLng(minLat.toDouble(), minLng.toDouble())

        return LatLngBounds(sw, ne)
    }
}
