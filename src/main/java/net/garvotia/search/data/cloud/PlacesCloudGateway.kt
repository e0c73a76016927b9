/*
 * Searches places for a text query, first through a remote places service and, when that yields
 * nothing, through the platform Geocoder. The remote call sends a viewbox built from the stored
 * map bounds, a center taken from the main stop equipment, the device language and a limit of 10.
 * The Geocoder fallback is limited to the same map bounds and turns each address into a Place of
 * type ADDRESS, passing it through the transformer. Errors from either source are logged and never
 * reach the caller.
 */
package net.garvotia.search.data.cloud

import android.content.Context
import android.location.Geocoder
import androidx.annotation.WorkerThread
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.FormatUtils
import net.garvotia.data.transformer.PlacesTransformerImpl
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.search.data.model.Place
import retrofit2.http.GET
import retrofit2.http.Query
import timber.log.Timber
import java.util.Locale
import kotlin.math.roundToInt

class PlacesCloudGateway(context: Context) : AbstractCloudGateway<PlacesCloudGateway.PlaceService>(
    endPoint = "https://api.transport.example/"
) {

    /**
     * The transform method returns nothing, so an implementation works by changing the given
     * place; only Geocoder results go through it.
     */
    interface PlacesTransformer {
        fun transform(place: Place)
    }

    private val placesTransformer: PlacesTransformer = PlacesTransformerImpl()
    private val geocoder = Geocoder(context, Locale.getDefault())

    /**
     * Viewbox string in "lon,lat,lon,lat" order, southwest corner first; computed once on first
     * use, so later changes to the stored bounds do not reach this instance.
     */
    private val defaultLocation by lazy {
        val mapBounds = MetaDatabaseGateway().getMapBounds()
        String.format("%s,%s,%s,%s",
            mapBounds.southwest.longitude,
            mapBounds.southwest.latitude,
            mapBounds.northeast.longitude,
            mapBounds.northeast.latitude)
    }

    /**
     * The center is the main equipment looked up as a stop, in "lon,lat" order, and is computed
     * once on first use.
     */
    private val centerLocation by lazy {
        val equipmentId = MetaDatabaseGateway().getMainEquipmentId()
        val equipment = EquipmentsDatabaseGateway().getById(equipmentId, Equipment.Type.TYPE_STOP)!!
        String.format("%s,%s", equipment.longitude, equipment.latitude)
    }

    interface PlaceService {
        @WorkerThread
        @GET("places")
        suspend fun getPlaces(@Query("q") query: String,
                              @Query("viewbox") viewbox: String?,
                              @Query("center") center: String?,
                              @Query("language") language: String?,
                              @Query("limit") limit: Int): List<Place>
    }

    @WorkerThread
    suspend fun get(context: Context, query: String): List<Place> {
        Timber.d("get '$query'")
        val places = mutableListOf<Place>()
        try {
            val p = getPlaces(context, query)
            places.addAll(p)
        } catch (t: Throwable) {
            Timber.e(t, "getPlaces")
        }

        // This is reached both when the remote service answered with nothing and when it threw.
        if (places.isEmpty()) {
            try {
                val p = getAddresses(query)
                places.addAll(p)
            } catch (t: Throwable) {
                Timber.e("getAddresses")
            }

        }
        return places
    }

    @WorkerThread
    private fun getAddresses(query: String?): List<Place> {
        Timber.d("getAddresses '$query'")
        // A null or empty query never reaches the Geocoder.
        if (query.isNullOrEmpty()) {
            return emptyList()
        }
        val mapBounds = MetaDatabaseGateway().getMapBounds()
        // One builder is reused by every FormatUtils call for this query's results.
        val recycler = StringBuilder()

        try {
            // Unlike the viewbox string, the Geocoder bounds go latitude first: lower-left
            // latitude, lower-left longitude, upper-right latitude, upper-right longitude. At most
            // 10 results are asked for.
            val locations = geocoder.getFromLocationName(query, 10,
                mapBounds.southwest.latitude,
                mapBounds.southwest.longitude,
                mapBounds.northeast.latitude,
                mapBounds.northeast.longitude)
            return locations?.map { e ->
                val latitude = roundCoordinate(e.latitude)
                val longitude = roundCoordinate(e.longitude)
                val name: String
                val resume: String

                // When the feature name is just the street number or street name, the short
                // address becomes the name and the locality becomes the summary; otherwise the
                // feature name is kept and the full address is the summary.
                if (e.featureName == e.subThoroughfare || e.featureName == e.thoroughfare) {
                    name = FormatUtils.formatShortAddress(e, recycler)
                    resume = FormatUtils.formatLocalityAddress(e, recycler)
                } else {
                    name = e.featureName
                    resume = FormatUtils.formatFullAddress(e, recycler)
                }

                val place = Place(
                    id = e.hashCode().toLong(),
                    name = name,
                    address = resume,
                    latitude = latitude,
                    longitude = longitude,
                    amenity = "place",
                    _type = Place.Type.ADDRESS
                )

                placesTransformer.transform(place)
                place

            } ?: emptyList()
        } catch (t: Throwable) {
            // Geocoder failures are reported and give an empty list, so get sees no results.
            CrashlyticsUtils.logException(t)
            return mutableListOf()
        }
    }

    @WorkerThread
    private suspend fun getPlaces(context: Context, query: String): List<Place> {
        Timber.d("getPlaces '$query'")
        val retrofit = getService(PlaceService::class, context)
        // The first call here triggers the database reads behind defaultLocation and
        // centerLocation.
        return retrofit.getPlaces(query, defaultLocation,
            centerLocation,
            Locale.getDefault().language, 10)
    }

    /**
     * Précision à 1 mètre
     */
    private fun roundCoordinate(coordinate: Double): Double {
        // Keeps five decimals: 48.8566123 becomes 4885661.23, which rounds to 4885661 and gives
        // 48.85661.
        return (coordinate*100000).roundToInt()/100000.0
    }
}
