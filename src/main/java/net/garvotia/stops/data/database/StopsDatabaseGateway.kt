package net.garvotia.stops.data.database

import android.database.Cursor
import android.location.Location

import com.google.android.gms.maps.model.LatLngBounds

import net.garvotia.core.data.database.QueryUtils
import net.garvotia.core.data.database.gateway.AbstractDatabaseGateway
import net.garvotia.data.gateway.database.getLong
import net.garvotia.stops.data.model.Stop

/**
 * Classe de gestion des données des points d'arrêts.
 */
class StopsDatabaseGateway() : AbstractDatabaseGateway<Stop>("stops") {

    /**
     * @param location point de référence.
     * @param limit limite de points d'arrêts à retourner.
     *
     * @return les stations les plus proches du point.
     */
    fun getNearestStops(location: Location, limit: Int): List<Stop> =
        getNearestStops(location.latitude, location.longitude, limit)

    /**
     * @param latitude latitude du point de référence.
     * @param longitude longitude du point de référence.
     * @param limit limite de points d'arrêts à retourner.
     *
     * @return les stations les plus proches du point.
     */
    fun getNearestStops(latitude: Double, longitude: Double, limit: Int): List<Stop> =
        queryFile(
            "select_stops_by_location.sql",
            "@latitude", latitude,
            "@longitude", longitude,
            "@limit", limit
        ).toList()

    /**
     * Stops attached to the given equipment identifier.
     */
    fun getStopsByEquipment(equipmentId: Long): List<Stop> = queryList(
        "select_stops_by_equipment.sql",
        "@equipmentId", equipmentId
    )

    /**
     * Retourne un point d'arrêt via le code de ligne, d'arrêt, et de direction.
     *
     * @param routeCode   code de ligne
     * @param directionCode code de direction
     * @param stopCode      code de l'arrêt.
     *
     * @return un point d'arrêt.
     */
    fun getStop(routeCode: String, directionCode: String, stopCode: String): Stop? = queryFirst(
        "select_stop_by_codes.sql",
        "@routeCode", routeCode,
        "@directionCode", directionCode,
        "@stopCode", stopCode
    )

    /**
     * Retourne un point d'arrêt via le code de ligne et de d'arrêt.
     *
     * @param routeCode code de ligne.
     * @param stopCode  code d'arrêt.
     *
     * @return un point d'arrêt.
     */
    fun getStop(routeCode: String, stopCode: String): Stop? = queryFirst(
        "select_stop_by_route_and_code.sql",
        "@routeCode", routeCode,
        "@stopCode", stopCode
    )

    /**
     * @param directionId identifiant de direction.
     * @return le curseur des points d'arrêts correspondant à la direction.
     */
    fun getCursor(directionId: Long): Cursor =
        queryFile("select_stops_by_direction.sql", "@directionId", directionId)

    /**
     * @param directionId identifiant de direction.
     *
     * @return la liste des points d'arrets correspondant à une direction spécifique.
     */
    fun getStops(directionId: Long): List<Stop> =
        queryList("select_stops_by_direction.sql", "@directionId", directionId)

    /**
     * @param bounds les limites de la zone de la carte.
     *
     * @return les points d'arrêts contenus dans la zone indiquée.
     */
    fun getStops(bounds: LatLngBounds): List<Stop> = queryList(
        "select_stops_by_map_area.sql",
        "@northEastLatitude", bounds.northeast.latitude,
        "@northEastLongitude", bounds.northeast.longitude,
        "@southWestLatitude", bounds.southwest.latitude,
        "@southWestLongitude", bounds.southwest.longitude
    )

    /**
     * @param routeId       identifiant de ligne.
     * @param directionId identifiant de la direction.
     * @param directionCode code de direction
     *
     * @return la liste des arrêts inactifs pour une ligne et une direction.
     */
    fun getInactiveStopsSync(routeId: Long, directionId: Long, directionCode: String?): List<Stop> =
        queryList(
            "select_stops_inactive_by_direction.sql",
            "@routeId", routeId,
            "@directionCode", directionCode!!,
            "@directionId", directionId
        )

    /**
     * @param directionId identifiant de la direction.
     * @param nameFilter nom d'arrêt recherché
     *
     * @return la liste des arrêts correspondants au nom recherché.
     */
    fun getStops(directionId: Long, nameFilter: String): List<Stop> = queryList(
        "select_stops_search_by_direction.sql",
        "@directionId", directionId,
        "@nameFilter", QueryUtils.escape(nameFilter)
    )

    /**
     * Same query as getStop(routeCode, stopCode). A null code fails at the !! with a
     * NullPointerException before any query runs.
     */
    fun getStopSync(routeCode: String?, stopCode: String?): Stop? = queryFirst(
        "select_stop_by_route_and_code.sql",
        "@routeCode", routeCode!!,
        "@stopCode", stopCode!!
    )

    /**
     * Locks on the gateway instance, so concurrent calls to this method run one at a time.
     */
    @Synchronized
    override fun getSingleFromCursor(c: Cursor): Stop = StopsQueryTable.run {
        // Reads columns by StopsQueryTable index, so every SQL file used here must select its
        // columns in PROJECTION order. Coordinates go through float: near 47° latitude one float
        // step is 2^-18 ≈ 3.8e-6 degrees, about 0.4 m. The position field is the cursor row index,
        // which StopRecyclerAdapter matches against StopCluster.position.
        Stop(
            stopId = c.getLong(COL_ID),
            stopCode = c.getString(COL_STOP_CODE),
            latitude = c.getFloat(COL_LATITUDE).toDouble(),
            longitude = c.getFloat(COL_LONGITUDE).toDouble(),
            equipmentId = c.getLong(COL_EQUIPMENT_ID),
            name = c.getString(COL_EQUIPMENT_NAME),
            routeId = c.getLong(COL_ROUTE_ID),
            routeCode = c.getString(COL_ROUTE_CODE),
            routeLetter = c.getString(COL_ROUTE_LETTER),
            routeDecoration = c.getInt(COL_ROUTE_DECORATION),
            backColor = c.getInt(COL_ROUTE_BACK_COLOR),
            darkColor = c.getInt(COL_ROUTE_DARK_COLOR),
            lightColor = c.getInt(COL_ROUTE_LIGHT_COLOR),
            frontColor = c.getInt(COL_ROUTE_FRONT_COLOR),
            directionId = c.getLong(COL_DIRECTION_ID, -1),
            serviceId = c.getLong(COL_SERVICE_ID, -1),
            directionName = c.getString(COL_DIRECTION_NAME),
            directionCode = c.getString(COL_DIRECTION_CODE),
            order = c.getInt(COL_STOP_ORDER),
            stepType = c.getLong(COL_STEP_TYPE),
            row = c.position
        )
    }

}
