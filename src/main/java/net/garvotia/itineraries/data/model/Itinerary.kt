/*
 * Models trip plans read from JSON through Gson's SerializedName keys and passed between Android
 * components as Parcelable objects. An Itinerary holds an ordered list of legs, and its
 * offset-time helpers use the first and last leg, falling back to its own times when there are no
 * legs. Each Leg carries its mode, times, route colors wrapped in HexaColor, and an encoded
 * polyline in LegGeometry. addLegGeometry extends that polyline by decoding both point strings,
 * joining them and re-encoding the result with PolylineDecoder.
 */
package net.garvotia.itineraries.data.model

import android.graphics.Color
import android.os.Parcelable

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringDef

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

import java.util.concurrent.TimeUnit

import kotlinx.parcelize.Parcelize

import net.garvotia.itineraries.domain.PolylineDecoder

/**
 * Legs and fare have no default values, so every constructor call must pass them; the other fields
 * default to zero or null.
 */
@Parcelize
data class Itinerary(
        @SerializedName("startTime") val startTime: Long = 0L,
        @SerializedName("endTime") val endTime: Long = 0L,
        @SerializedName("waitingTime") val waitingTime: Long = 0L,
        @SerializedName("walkTime") var walkTime: Long = 0L,
        @SerializedName("legs") var legs: List<Leg>,
        @SerializedName("fare") var fare: Fare?,
        @SerializedName("item") var itineraryItem: ItineraryItem? = null
) : Parcelable {
    /** Itinerary duration, in milliseconds. */
    val duration get() = endTime - startTime
    /** Itinerary duration in the given unit. */
    fun getDuration(timeUnit: TimeUnit) = timeUnit.convert(duration, TimeUnit.MILLISECONDS)

    /** Time of departure for the first leg. */
    val startTimeWithAgencyOffset: Long get() = legs.firstOrNull()?.startTimeWithAgencyOffset ?: startTime
    /** Time of arrival for the last leg. */
    val endTimeWithAgencyOffset: Long get() = legs.lastOrNull()?.endTimeWithAgencyOffset ?: endTime

    /**
     * Null when there are no legs, and also when the last leg has no destination place or that
     * place has no name.
     */
    val destination: String? get() {
        if (legs.isEmpty()) return null
        return legs[legs.size - 1].to?.name
    }

    /**
     * Built only from the four time fields, with the same 31-multiplier scheme as hashCode, so two
     * itineraries with equal times but different legs get the same id.
     */
    val id: Int
        get() {
            var result = startTime.hashCode()
            result = 31 * result + endTime.hashCode()
            result = 31 * result + waitingTime.hashCode()
            result = 31 * result + walkTime.hashCode()
            return result
        }

    /**
     * False for an empty leg list.
     */
    fun hasBikesLeg(): Boolean {
        return legs.any { it.mode == Leg.MODE_BICYCLE }
    }

    // The fare is not part of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || Itinerary::class.java != other.javaClass) return false

        other as Itinerary

        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (waitingTime != other.waitingTime) return false
        if (walkTime != other.walkTime) return false
        // List equality, so leg order counts and each Leg is compared field by field as a data
        // class.
        if (legs != other.legs) return false
        if (itineraryItem != other.itineraryItem) return false

        return true
    }

    /**
     * Uses exactly the fields equals compares and leaves fare out, so itineraries that are equal
     * also hash alike.
     */
    override fun hashCode(): Int {
        var result = startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + waitingTime.hashCode()
        result = 31 * result + walkTime.hashCode()
        result = 31 * result + legs.hashCode()
        result = 31 * result + (itineraryItem?.hashCode() ?: 0)
        return result
    }

    /**
     * The LegMode annotation is retained only in source, so mode values are not checked at
     * runtime.
     */
    @Parcelize
    data class Leg(

            @SerializedName("startTime") var startTime: Long = 0L,

            @SerializedName("endTime") var endTime: Long = 0L,

            @SerializedName("agencyTimeZoneOffset") var agencyTimeZoneOffset: Long = 0L,

            @SerializedName("distance") var distance: Double = 0.0,

            /**
             * Leg type.
             *
             * @see LegMode
             */
            @LegMode
            @SerializedName("mode") val mode: String,

            @SerializedName("routeShortName") val routeLetter: String? = null,

            @SerializedName("routeColor") var routeColor: HexaColor? = null,
            @SerializedName("routeLightColor") var routeLightColor: HexaColor? = null,
            @SerializedName("routeTextColor") var routeTextColor: HexaColor? = null,

            @SerializedName("routeId") val routeId: String? = null,

            @SerializedName("from") var from: Place? = null,
            @SerializedName("to") var to: Place? = null,

            @SerializedName("headsign") val headsign: String? = null,

            @SerializedName("legGeometry") val legGeometry: LegGeometry? = null,

            @SerializedName("intermediateStops") val intermediateStops: List<Place>? = null,

            @DrawableRes
            @SerializedName("routeDecoration") var routeDecoration: Int = 0
    ) : Parcelable {

        /** Time of departure with agency offset. */
        val startTimeWithAgencyOffset: Long get() {
            // For example, a startTime of 1000 and an offset of 3600000 give 3601000.
            return startTime + agencyTimeZoneOffset
        }

        /** Time of arrival with agency offset. */
        val endTimeWithAgencyOffset: Long get() {
            return endTime + agencyTimeZoneOffset
        }

        /** Leg duration. */
        val duration get() = (endTime - startTime)

        /** Leg duration. */
        fun getDuration(timeUnit: TimeUnit) = timeUnit.convert((endTime - startTime), TimeUnit.MILLISECONDS)

        /**
         * Adds to the existing distance in place rather than replacing it.
         */
        fun addDistance(distance: Double) {
            this.distance += distance
        }

        val isTransitMode: Boolean
            get() {
                // WALK, BICYCLE and WAIT legs all count as non-transit.
                return mode == MODE_BUS || mode == MODE_TRAM || mode == MODE_RAIL || mode == MODE_FERRY
            }

        val isBicycleMode: Boolean
            get() {
                return mode == MODE_BICYCLE
            }

        val isWalkMode: Boolean
            get() {
                return mode == MODE_WALK
            }

        /**
         * The route code from the route ID.
         */
        val routeCode: String? get() {
            // Takes the text after the first colon, so "1:C3" gives "C3"; with no colon, indexOf
            // returns -1 and substring(0) returns the whole ID.
            return routeId?.substring(routeId.indexOf(":") + 1)
        }

        /**
         * The agency ID from the route ID.
         */
        val routeAgencyId: String? get() {
            // Returns null when routeId has no colon, since there is then no agency part; "1:C3"
            // gives "1".
            return if (routeId == null || routeId.indexOf(":") == -1) null else routeId.substring(0, routeId.indexOf(":"))
        }

        /**
         * Falls back to the given default when the leg has no route color; the two getters below
         * do the same.
         */
        @ColorInt
        fun getRouteColor(@ColorInt default: Int) = routeColor?.get() ?: default

        @ColorInt
        fun getRouteLightColor(@ColorInt default: Int) = routeLightColor?.get() ?: default

        @ColorInt
        fun getRouteTextColor(@ColorInt default: Int) = routeTextColor?.get() ?: default

        /** Name of the place where the leg starts. */
        val fromName get() = from?.name
        /** Name of the place where the leg ends. */
        val toName get() = to?.name

        /**
         * Append a LegGeometry to this leg.
         */
        fun addLegGeometry(legGeometry: LegGeometry) {
            // If this leg has no geometry, the method returns without adopting the given one.
            val currentGeometry = this.legGeometry ?: return
            val segments = ArrayList<LatLng>()
            // The current points come first and the appended points follow, then the joined list
            // is re-encoded into the existing LegGeometry object.
            segments.addAll(PolylineDecoder.decode(currentGeometry.points))
            segments.addAll(PolylineDecoder.decode(legGeometry.points))
            currentGeometry.points = PolylineDecoder.encode(segments)
        }

        /**
         * These values are also listed in the LegMode StringDef, so a new mode has to be added in
         * both places.
         */
        companion object {
            const val MODE_WAIT = "WAIT"
            const val MODE_WALK = "WALK"
            const val MODE_BUS = "BUS"
            const val MODE_TRAM = "TRAM"
            const val MODE_RAIL = "RAIL"
            const val MODE_FERRY = "FERRY"
            const val MODE_BICYCLE = "BICYCLE"
        }
    }

    /**
     * The nesting follows the JSON shape: fare, then regular, then cents and
     * currency.currencyCode; either level may be null.
     */
    @Parcelize
    data class Fare(@SerializedName("fare") var fareType: FareType?) : Parcelable {

        @Parcelize
        data class FareType(@SerializedName("regular") val regular: RegularFareType?) : Parcelable {

            @Parcelize
            data class RegularFareType(
                    @SerializedName("cents") val cents: Int,
                    @SerializedName("currency") val currency: Currency
            ) : Parcelable {

                @Parcelize
                data class Currency(
                        @SerializedName("currencyCode") val code: String
                ) : Parcelable
            }
        }
    }

    /**
     * points holds an encoded polyline, and it is mutable so that addLegGeometry can rewrite it.
     */
    @Parcelize
    data class LegGeometry(@SerializedName("points") var points: String) : Parcelable

    @StringDef(Leg.MODE_WAIT, Leg.MODE_WALK, Leg.MODE_BUS, Leg.MODE_TRAM, Leg.MODE_RAIL, Leg.MODE_FERRY, Leg.MODE_BICYCLE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class LegMode

    /**
     * The JSON key stopId maps to stopCode.
     */
    @Parcelize
    data class Place(
            @SerializedName("name") var name: String?,
            @SerializedName("stopId") val stopCode: String?,
            @SerializedName("lat") val lat: Double,
            @SerializedName("lon") val lon: Double,
            @SerializedName("vertexType") val vertexType: VertexType?,
            @SerializedName("bikeShareId") val bikeShareId: Long
    ) : Parcelable {

        enum class VertexType {
            NORMAL, BIKESHARE, BIKEPARK, TRANSIT
        }

        /**
         * Creates a new LatLng on every access.
         */
        val position: LatLng get() = LatLng(lat, lon)

        /**
         * "1:123" gives "123"; a code with no colon is returned unchanged, and a null code gives
         * null.
         */
        fun extractStopCode(): String? {
            if (stopCode == null) return null
            return if (stopCode.indexOf(":") == -1) stopCode else stopCode.substring(stopCode.indexOf(":") + 1)

        }

        /**
         * Both checks return false when vertexType is null.
         */
        val isBikeShare: Boolean get() = VertexType.BIKESHARE == vertexType
        val isTransit: Boolean get() = VertexType.TRANSIT == vertexType
    }

    /**
     * The constructor is private, so instances come only from fromColor or fromString.
     */
    @Parcelize
    class HexaColor private constructor(private val color: Int) : Parcelable {

        fun get() = color

        companion object {

            fun fromColor(@ColorInt color: Int): HexaColor {
                return HexaColor(color)
            }

            fun fromString(hexa: String): HexaColor {
                // Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of color names, and it
                // throws IllegalArgumentException for any other string.
                val color = Color.parseColor(hexa)
                return fromColor(color)
            }
        }
    }
}
