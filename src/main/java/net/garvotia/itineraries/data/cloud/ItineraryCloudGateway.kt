/*
 * Builds a trip-planner query from an ItineraryRequest, sends it through the Retrofit PlanService
 * that AbstractCloudGateway supplies, and turns the reply into display-ready itineraries. The
 * returned Itinerary objects are changed in place by a fixed chain of passes in transform: route
 * styling from the local routes database, destination naming, walk realignment, bike-leg merging,
 * walk-time recount, wait-leg insertion and finally display rows. The order matters: gaps left by
 * walk realignment and bike merging are what the wait pass turns into WAIT legs, and the row pass
 * must run last to see the final leg list.
 */
package net.garvotia.itineraries.data.cloud

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.google.gson.GsonBuilder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import net.garvotia.R
import net.garvotia.bikes.data.BikesRepository
import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway
import net.garvotia.core.data.model.LatLngExt
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.data.model.Itinerary.HexaColor.Companion.fromColor
import net.garvotia.itineraries.data.model.ItineraryItem
import net.garvotia.itineraries.data.model.ItineraryLegItem
import net.garvotia.itineraries.data.model.ItineraryRequest
import net.garvotia.itineraries.data.model.OptimizeType
import net.garvotia.itineraries.data.model.PlannerResponse
import net.garvotia.itineraries.data.model.TransitModes
import net.garvotia.itineraries.domain.PlannerException
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route
import retrofit2.http.GET
import retrofit2.http.Query
import timber.log.Timber

/**
 * Récupération des itinéraires.
 */
class ItineraryCloudGateway :
    AbstractCloudGateway<ItineraryCloudGateway.PlanService>("https://api.transit.example/") {

    /**
     * Lazily built formatters for the "date" and "time" query values; Locale.ENGLISH keeps the
     * digits ASCII whatever the device locale is.
     */
    private val dateFormat by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH) }
    private val timeFormat by lazy { SimpleDateFormat("HH:mm", Locale.ENGLISH) }

    /**
     * Keeps the base adapters and adds one so that colour fields in the planner reply deserialize
     * into Itinerary.HexaColor.
     */
    override fun registerTypeAdapter(gsonBuilder: GsonBuilder) {
        super.registerTypeAdapter(gsonBuilder)
        gsonBuilder.registerTypeAdapter(Itinerary.HexaColor::class.java, HexaColorTypeAdapter())
    }

    /**
     * Service de planification d'itinéraire.
     */
    interface PlanService {
        @GET("plan")
        suspend fun get(
            @Query("fromPlace") from: String,
            @Query("toPlace") to: String,
            @Query("date") date: String,
            @Query("time") time: String,
            @Query("mode") mode: TransitModes,
            @Query("optimize") optimize: OptimizeType?,
            @Query("walkReluctance") reluctance: Int?,
            @Query("wheelchair") accessible: Boolean,
            @Query("arriveBy") arriveBy: Boolean,
            @Query("showIntermediateStops") intermediateStops: Boolean,
            @Query("bannedRoutes") bannedRoutes: String?,
            @Query("locale") locale: String,
        ): PlannerResponse
    }

    /**
     * WALK is not sent as an optimize value; it becomes walkReluctance 15 instead of the default
     * 3. WHEELCHAIR is not sent as an optimize value either; it only sets wheelchair=true. Any
     * other type is passed through unchanged with reluctance 3.
     */
    suspend fun getItineraries(context: Context, request: ItineraryRequest): List<Itinerary> {
        var optimizeType: OptimizeType? = request.optimizeType
        var walkReluctance: Int? = 3
        when (request.optimizeType) {
            OptimizeType.WALK -> {
                optimizeType = null
                walkReluctance = 15
            }
            OptimizeType.WHEELCHAIR -> optimizeType = null
            else -> {}
        }

        // An empty list yields null so the parameter is omitted; a route with agencyCode "A" and
        // code "12" is sent as "A__12", several joined by commas.
        val bannedRoutes =
            request.bannedRoutes
                .takeIf { it.isNotEmpty() }
                ?.joinToString(",") { "${it.agencyCode}__${it.code}" }

        // Date and time are both formatted from this one Date, so the two query values always
        // describe the same instant.
        val date = if (request.isNow) Date() else request.time

        val response = getService(PlanService::class.java, context).get(
            from = toString(request.from),
            to = toString(request.to),
            date = date.toString(dateFormat),
            time = date.toString(timeFormat),
            mode = request.transitModes,
            optimize = optimizeType,
            reluctance = walkReluctance,
            accessible = request.optimizeType == OptimizeType.WHEELCHAIR,
            arriveBy = request.isArriveBy,
            intermediateStops = true,
            bannedRoutes = bannedRoutes,
            locale = Locale.getDefault().toString(),
        )

        // A missing plan throws whatever hasPlannerException returns for the reply's error; if
        // there is no error or it returns null, an IllegalStateException is thrown. A plan with no
        // itineraries is handled the same way, with PlannerException(404) as the fallback.
        val error = response.error
        val plan = response.plan
            ?: throw (error?.hasPlannerException() ?: IllegalStateException("No plan found."))

        if (plan.itineraries.isEmpty()) {
            throw (error?.hasPlannerException() ?: PlannerException(404))
        }

        return plan.itineraries.transform(context, request.to.label)
    }

    /**
     * Without coordinates the label alone is sent, and !! throws if the label is null too; with
     * coordinates a place labelled Home at 45.1, 5.7 is sent as "Home::45.1,5.7".
     */
    private fun toString(latLngExt: LatLngExt): String {
        val position = latLngExt.latLng
        val webPosition =
            if (position == null) {
                latLngExt.label!!
            } else {
                "${latLngExt.label}::${position.latitude},${position.longitude}"
            }
        return webPosition
    }

    private fun Date.toString(format: DateFormat): String {
        return format.format(this)
    }

    private suspend fun List<Itinerary>.transform(context: Context, toName: String?): List<Itinerary> {
        decorRoutes(this)
        fixNames(this, toName)
        fixWalkLegs(this)
        fixBikesLegs(this)
        fixBikesWalkingTime(this)
        addWaitingTime(this)
        addRows(context, this)
        return this
    }

    /**
     * A route code missing from the database makes getRoute return null, which !! turns into the
     * caught NullPointerException; that leg is logged and left without colours, and the remaining
     * legs are still processed.
     */
    private fun decorRoutes(itineraries: List<Itinerary>) {
        val gateway = RoutesDatabaseGateway()

        itineraries.forEach { itinerary ->
            if (itinerary.legs.isNotEmpty()) {
                itinerary.legs.forEach { leg ->
                    if (leg.routeCode != null) {
                        try {
                            val route = gateway.getRoute(leg.routeCode!!)!!
                            leg.routeColor = fromColor(route.backColor)
                            leg.routeLightColor = fromColor(route.lightColor)
                            leg.routeTextColor = fromColor(route.frontColor)
                            leg.routeDecoration = route.decoration
                        } catch (e: NullPointerException) {
                            Timber.e("No route found with code '${leg.routeCode}'.")
                        }
                    }
                }
            }
        }
    }

    /**
     * Corrige le nom de destination du dernier trajet à pied.
     */
    private fun fixNames(itineraries: List<Itinerary>, toName: String?) {
        // Only a final WALK leg is renamed, taking the label from the request's destination, which
        // may be null; its to place must be non-null.
        itineraries.forEach { itinerary ->
            if (itinerary.legs.isNotEmpty()) {
                val lastLeg = itinerary.legs.last()
                if ("WALK" == lastLeg.mode) {
                    lastLeg.to!!.name = toName
                }
            }
        }
    }

    /**
     * Recale les trajets à pied sur la fin du trajet précédent.
     */
    private fun fixWalkLegs(itineraries: List<Itinerary>) {
        itineraries.forEach { itinerary ->
            val legs = itinerary.legs
            for (i in legs.indices) {
                val previousLeg = if (i > 1) legs[i - 1] else null
                val currentLeg = legs[i]

                // A walk that starts at least MIN_WALK_TIME after the previous leg ends is moved
                // to start at that end and keeps its length. Example: previous ends 1 000 000;
                // walk 1 090 000–1 390 000 becomes 1 000 000–1 300 000, so the gap now comes after
                // the walk.
                if ("WALK" == currentLeg.mode &&
                    previousLeg != null &&
                    currentLeg.startTime - previousLeg.endTime >= MIN_WALK_TIME
                ) {
                    // Duration is read before startTime is overwritten, because the end time is
                    // rebuilt from it after the move.
                    val duration = currentLeg.duration
                    currentLeg.startTime = previousLeg.endTime
                    currentLeg.endTime = currentLeg.startTime + duration
                }
            }
        }
    }

    /**
     * The mutable copy is assigned back to the itinerary, so removals change the itinerary itself.
     * Walking from the end means each merge removes only indexes at or above i-1. Example:
     * [B,W,B,W,B] merges at i=4 to [B,W,B], skips i=3, then merges at i=2 to a single [B].
     */
    private fun fixBikesLegs(itineraries: List<Itinerary>) {
        itineraries.forEach { itinerary ->
            val legs = itinerary.legs.toMutableList().also { itinerary.legs = it }
            for (i in legs.indices.reversed()) {
                // Des trajets ont pu être retirés lors d'une fusion précédente.
                if (i >= legs.size) {
                    continue
                }

                // A merge needs three legs in a row, BICYCLE then WALK then BICYCLE, so i must be
                // at least 2.
                val previousLeg = if (i > 1) legs[i - 2] else null
                val walkLeg = if (i > 1) legs[i - 1] else null
                val currentLeg = legs[i]

                if (previousLeg != null &&
                    walkLeg != null &&
                    "BICYCLE" == previousLeg.mode &&
                    "WALK" == walkLeg.mode &&
                    "BICYCLE" == currentLeg.mode
                ) {
                    // The first bike leg absorbs the later one's geometry, which must be non-null,
                    // its distance, its end time and its destination; the connecting walk's own
                    // geometry is dropped.
                    previousLeg.addLegGeometry(currentLeg.legGeometry!!)
                    previousLeg.addDistance(currentLeg.distance)
                    previousLeg.endTime = currentLeg.endTime
                    previousLeg.to = currentLeg.to

                    legs.remove(walkLeg)
                    legs.remove(currentLeg)
                }
            }
        }
    }

    /**
     * Applies only where walkTime equals the whole duration in seconds; walkTime is then recounted
     * from WALK legs alone. Example: 1200 s trip with WALK legs of 120 s and 180 s gets walkTime
     * 300. Running after the merge means removed connector walks are not counted.
     */
    private fun fixBikesWalkingTime(itineraries: List<Itinerary>) {
        itineraries.filter {
            it.getDuration(TimeUnit.SECONDS) == it.walkTime
        }.forEach {
            var walkTime = 0L
            it.legs.forEach { leg ->
                if ("WALK" == leg.mode) {
                    walkTime += leg.getDuration(TimeUnit.SECONDS)
                }
            }
            it.walkTime = walkTime
        }
    }

    /**
     * Iterating backwards means inserting at i shifts only legs already handled. A gap of at least
     * MIN_WAITING_TIME becomes a WAIT leg with distance 0 and the previous leg's time-zone offset.
     * Example: previous ends 500 000 and next starts 620 000, a gap of 120 000, so a WAIT leg 500
     * 000–620 000 is inserted between them.
     */
    private fun addWaitingTime(itineraries: List<Itinerary>) {
        itineraries.forEach { itinerary ->
            val legs = itinerary.legs.toMutableList().also { itinerary.legs = it }
            for (i in legs.indices.reversed()) {
                if (i == 0) {
                    continue
                }

                val current = legs[i]
                val previous = legs[i - 1]
                val waitingTime = current.startTime - previous.endTime

                if (waitingTime >= MIN_WAITING_TIME) {
                    val leg = Itinerary.Leg(
                        previous.endTime,
                        current.startTime,
                        previous.agencyTimeZoneOffset,
                        0.0,
                        "WAIT"
                    )
                    legs.add(i, leg)
                }
            }
        }
    }

    /**
     * Builds one display item per leg. Mode checks come before the routeCode check, so walk, wait
     * and bike legs never get route styling. Bike legs also write their colour back into
     * leg.routeColor. Unmatched legs are logged and shown red with no icon.
     */
    private suspend fun addRows(context: Context, itineraries: List<Itinerary>) {
        itineraries.forEach { itinerary ->
            val itineraryItem = ItineraryItem().apply {
                items = itinerary.legs.map { leg ->
                    ItineraryLegItem().apply {
                        when {
                            "WALK" == leg.mode -> {
                                color = ContextCompat.getColor(context, R.color.pedestrianLeg)
                                drawableResId = R.drawable.ic_planner_walk_20dp
                                drawableColor = ContextCompat.getColor(context, R.color.planning_drawable)
                                isMergeable = true
                                priority = 1
                            }
                            "WAIT" == leg.mode -> {
                                color = ContextCompat.getColor(context, R.color.pedestrianLeg)
                                drawableResId = R.drawable.ic_planner_wait_20dp
                                drawableColor = ContextCompat.getColor(context, R.color.planning_drawable)
                                isMergeable = true
                                priority = 1
                            }
                            "BICYCLE" == leg.mode -> {
                                color = ContextCompat.getColor(context, R.color.bike)
                                drawableResId = R.drawable.ic_planner_bike_20dp
                                drawableColor = Color.WHITE
                                isMergeable = false
                                priority = 2
                                leg.routeColor = fromColor(color)
                            }
                            leg.routeCode != null -> {
                                text = leg.routeLetter
                                color = leg.getRouteColor(Color.BLACK)
                                textColor = leg.getRouteTextColor(Color.WHITE)
                                drawableResId = Route.getDecorationResId(leg.routeDecoration)
                                // The route icon uses the same tint as the route text.
                                drawableColor = textColor
                                isMergeable = false
                                priority = 2
                            }
                            else -> {
                                Timber.w("Unsupported leg : $leg")
                                color = Color.RED
                            }
                        }
                        // These calls rename the leg's own places, not fields of the display item.
                        cleanBikesName(context, leg.from)
                        cleanBikesName(context, leg.to)
                        start = leg.startTimeWithAgencyOffset
                        end = leg.endTimeWithAgencyOffset
                    }
                }
            }

            itinerary.itineraryItem = itineraryItem
        }
    }

    /**
     * Only BIKESHARE vertices are touched; for each such place the whole station list is fetched
     * and the station with a matching bikeShareId supplies the name. If no station matches, the
     * name is left as the planner sent it.
     */
    private suspend fun cleanBikesName(context: Context, place: Itinerary.Place?) {
        if (place != null && Itinerary.Place.VertexType.BIKESHARE == place.vertexType) {
            BikesRepository()
                .getAll(context)
                .firstOrNull { it.id == place.bikeShareId }
                ?.let {
                    place.name = it.name
                }
        }
    }

    override fun getTimeout(): Long = 20L

    /**
     * Both thresholds are compared with differences of leg start and end times, so they share the
     * legs' time unit.
     */
    companion object {
        /** Écart minimum pour recaler un trajet à pied.  */
        private const val MIN_WALK_TIME = 60_000

        /** Temps minimum d'attente pour créer un temps d'attente.  */
        private const val MIN_WAITING_TIME = 60_000
    }
}
