/*
 * Fetches static and real-time schedule lists from the remote API through a Retrofit
 * ScheduleService that the base gateway supplies asynchronously. Static schedules pair that
 * service with the local database version, which becomes the first path segment of the request.
 * Real-time requests encode each stop as "stopCode;routeCode" or pass an equipment code. Two of
 * the three real-time variants then sort the result and deduplicate it, keeping one entry per key.
 */
package net.garvotia.data.gateway.cloud;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garvotia.data.gateway.database.MetaDatabaseGateway;
import net.garvotia.data.model.CloudSchedule;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.RealtimeSchedule;
import net.garvotia.data.model.Route;
import net.garvotia.data.model.Stop;
import net.garvotia.data.model.StopBookmark;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.RxUtils;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Passerelle permettant la récupération des horaires depuis le cloud.
 */
public class SchedulesCloudGateway extends AbstractCloudGateway<SchedulesCloudGateway.ScheduleService> {

    private static final String TAG = LogUtil.makeLogTag(SchedulesCloudGateway.class);

    public SchedulesCloudGateway() {
        super("https://api.garvotia.net/");
    }

    /**
     * Delegates to the id-based overload with the route's id and the stop's stop id.
     */
    public Single<List<CloudSchedule>> getSchedules(Context context, Route route, Stop stop) {
        return getSchedules(context, route.getId(), stop.getStopId());
    }

    public Single<List<CloudSchedule>> getSchedules(Context context, long routeId, long stopId) {
        final MetaDatabaseGateway metaDatabaseGateway = new MetaDatabaseGateway();
        // Waits for both the service and the database version, then calls the endpoint with them;
        // the request's own Single is flattened into the result. Subscription and delivery both
        // happen on the io scheduler.
        return RxUtils.flatZip(
                getService(context, ScheduleService.class),
                metaDatabaseGateway.getDatabaseVersion(),
                (service, dbVersion) -> service.get(dbVersion, routeId, stopId)
        ).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }

    /**
     * Works like the id overload but takes the route id from the stop itself, so the stop must
     * carry its route.
     */
    public Single<List<CloudSchedule>> getSchedules(final Context context, Stop stop) {
        final MetaDatabaseGateway metaDatabaseGateway = new MetaDatabaseGateway();
        return RxUtils.flatZip(
                getService(context, ScheduleService.class),
                metaDatabaseGateway.getDatabaseVersion(),
                (service, dbVersion) -> service.get(dbVersion, stop.getRouteId(), stop.getStopId())
        ).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }

    /**
     * Turns every bookmark into a "stopCode;routeCode" string and sends them in one request;
     * Retrofit repeats the stopPoint query parameter once per list element. The response is then
     * reduced to one schedule per key.
     */
    public Single<List<RealtimeSchedule>> getRealTime(final Context context, List<StopBookmark> stopBookmarks) {
        return RxUtils.flatZip(
                getService(context, ScheduleService.class),
                Single.just(stopBookmarks).map(toStopCodes()),
                ScheduleService::getRealtimeStopPoint
                ).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(mapOnlyFirstRealtimeSchedule());
    }

    /**
     * Unlike the other real-time variants, this one sets no scheduler and keeps every returned
     * entry, duplicates included.
     */
    public Single<List<RealtimeSchedule>> getRealTime(final Context context, final Stop stop) {
        return getService(context, ScheduleService.class)
                .flatMap(service -> service.getRealtimeStopPoint(buildStopAndRouteCode(stop.getStopCode(), stop.getRouteCode())));
    }

    /**
     * Queries by stop area with the equipment code, then deduplicates on the computation
     * scheduler.
     */
    public Single<List<RealtimeSchedule>> getRealTime(final Context context, final Equipment equipment) {
        return getService(context, ScheduleService.class)
                .flatMap(service -> service.getRealtimeStation(equipment.getCode()))
                .observeOn(Schedulers.computation()).map(mapOnlyFirstRealtimeSchedule());
    }

    private Function<List<StopBookmark>, List<String>> toStopCodes() {
        return stops -> {
            final List<String> codes = new ArrayList<>();
            for (StopBookmark stop : stops) {
                codes.add(buildStopAndRouteCode(stop.getStopCode(), stop.getRouteCode()));
            }
            return codes;
        };
    }

    /**
     * Sorts the received list in place by RealtimeSchedule's natural order, then keeps an element
     * only when its key differs from the previous element's key. Only adjacent keys are compared,
     * so keys that sort as A, A, B, A yield A, B, A; the result depends on that ordering grouping
     * equal keys.
     */
    private Function<List<RealtimeSchedule>, List<RealtimeSchedule>> mapOnlyFirstRealtimeSchedule() {
        return realtimeSchedules -> {
            final List<RealtimeSchedule> results = new ArrayList<>();
            String lastKey = null;

            Collections.sort(realtimeSchedules);
            for (RealtimeSchedule realtimeSchedule : realtimeSchedules) {
                if (lastKey == null || !lastKey.equals(realtimeSchedule.getKey())) {
                    results.add(realtimeSchedule);
                    lastKey = realtimeSchedule.getKey();
                }
            }

            return results;
        };
    }

    /**
     * For stop code "X" and route code "Y" this yields "X;Y"; a null part is written as "null".
     */
    private static String buildStopAndRouteCode(String stopCode, String routeCode) {
        return stopCode + ";" + routeCode;
    }

    /**
     * The base gateway builds this Retrofit interface; the two getRealtimeStopPoint overloads send
     * either a single value or a repeated query parameter.
     */
    interface ScheduleService {
        @GET("schedules/{databaseVersion}/{routeId}/{stopId}")
        Single<List<CloudSchedule>> get(@Path("databaseVersion") String databaseVersion,
                                          @Path("routeId") long lineId,
                                          @Path("stopId") long stopId);

        @GET("schedules-realtime")
        Single<List<RealtimeSchedule>> getRealtimeStation(@Query("stopArea") String stopArea);

        @GET("schedules-realtime")
        Single<List<RealtimeSchedule>> getRealtimeStopPoint(@Query("stopPoint") String stopPoint);

        @GET("schedules-realtime")
        Single<List<RealtimeSchedule>> getRealtimeStopPoint(@Query("stopPoint") List<String> stopPoints);
    }
}
