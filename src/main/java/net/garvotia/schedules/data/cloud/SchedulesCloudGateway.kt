/*
 * Fetches stop timetables and live departures from a remote HTTP API through a Retrofit service
 * interface. Each public method logs the request, gets a ScheduleService from getService with the
 * caller's context, builds the path or query values and returns the decoded list as is. Timetable
 * requests carry the local database version plus the route and stop ids. Live requests name stop
 * points by "stopCode;routeCode" strings, or a station by an equipment code.
 */
package net.garvotia.schedules.data.cloud

import android.content.Context

import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.schedules.data.model.CloudSchedule
import net.garvotia.schedules.data.model.RealtimeSchedule
import net.garvotia.stops.data.model.Stop

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

import timber.log.Timber

class SchedulesCloudGateway : AbstractCloudGateway<SchedulesCloudGateway.ScheduleService>(
    endPoint = "https://api.transit.example/",
) {
    interface ScheduleService {
        /**
         * Same path as get below; getSchedules calls this one, so the two differ only in name.
         */
        @GET("schedules/{databaseVersion}/{routeId}/{stopId}")
        suspend fun getSync(
            @Path("databaseVersion") databaseVersion: String,
            @Path("routeId") routeId: Long,
            @Path("stopId") stopId: Long
        ): List<CloudSchedule>

        @GET("schedules/{databaseVersion}/{routeId}/{stopId}")
        suspend fun get(
            @Path("databaseVersion") databaseVersion: String,
            @Path("routeId") routeId: Long,
            @Path("stopId") stopId: Long
        ): List<CloudSchedule>

        /**
         * Retrofit repeats the stopPoint query parameter once for each list element, so one call
         * covers several stops.
         */
        @GET("schedules-realtime")
        suspend fun getRealtimeStopPoint(
            @Query("stopPoint") gids: List<String>
        ): List<RealtimeSchedule>

        @GET("schedules-realtime")
        suspend fun getRealtimeStopSync(
            @Query("stopPoint") gid: String
        ): List<RealtimeSchedule>


        /**
         * Uses the stopArea parameter instead of stopPoint, so the request names a station rather
         * than a single stop point.
         */
        @GET("schedules-realtime")
        suspend fun getRealtimeStation(
            @Query("stopArea") gid: String
        ): List<RealtimeSchedule>

    }

    suspend fun getSchedules(context: Context, routeId: Long, stopId: Long): List<CloudSchedule> {
        Timber.i("getSchedules $routeId $stopId")
        // The version read from local metadata becomes the first path segment, so each request is
        // tied to the installed data set.
        val databaseVersion = MetaDatabaseGateway().getDatabaseVersion()
        val service = getService(ScheduleService::class.java, context)
        return service.getSync(databaseVersion, routeId, stopId)
    }

    suspend fun getRealTime(context: Context, bookmarks: List<StopBookmark>): List<RealtimeSchedule> {
        Timber.i("getRealTimeSync $bookmarks")
        val service = getService(ScheduleService::class.java, context)
        // Each bookmark becomes one stopPoint value; for example, stop code S1 and route code L2
        // give "S1;L2".
        val gids = bookmarks.map { it.stopAndRouteCode() }
        return service.getRealtimeStopPoint(gids)
    }

    suspend fun getRealTime(context: Context, stop: Stop): List<RealtimeSchedule> {
        Timber.i("getRealTime $stop")
        val service = getService(ScheduleService::class.java, context)
        return service.getRealtimeStopSync(stop.stopAndRouteCode())
    }

    suspend fun getRealTime(context: Context, equipment: Equipment): List<RealtimeSchedule> {
        Timber.i("getRealTime $equipment")
        val service = getService(ScheduleService::class.java, context)
        // The !! throws NullPointerException before any request is made when the equipment has no
        // code.
        return service.getRealtimeStation(equipment.code!!)
    }

    /**
     * Both extensions build the same semicolon-joined key, so a bookmark and its stop produce
     * identical query values.
     */
    private fun Stop.stopAndRouteCode() = "$stopCode;$routeCode"
    private fun StopBookmark.stopAndRouteCode() = "$stopCode;$routeCode"
}
