/*
 * Queries a remote trip planner over HTTP for itineraries between two places and reshapes each
 * result for display. getItineraries turns an ItineraryRequest into query parameters for
 * PlanService, turns a response error or a missing plan into an exception, then passes the
 * itinerary list through transform. transform edits the legs in place in a fixed order: route
 * colors from the local database, destination name, walk start times, merged bike legs, walk time,
 * inserted wait legs, and finally one display row per leg. Several of these steps block on
 * database or repository lookups, so the chain runs on the io scheduler.
 */
package net.garvotia.data.gateway.cloud;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.data.cloud.adapter.HexaColorTypeAdapter;
import net.garvotia.data.gateway.database.RoutesDatabaseGateway;
import net.garvotia.data.model.Bicloo;
import net.garvotia.data.model.Itinerary;
import net.garvotia.data.model.ItineraryItem;
import net.garvotia.data.model.ItineraryLegItem;
import net.garvotia.data.model.ItineraryRequest;
import net.garvotia.data.model.LatLngExt;
import net.garvotia.data.model.OptimizeType;
import net.garvotia.data.model.PlannerResponse;
import net.garvotia.data.model.Route;
import net.garvotia.data.model.TransitModes;
import net.garvotia.data.repository.BikesRepository;
import net.garvotia.exception.PlannerException;
import net.garvotia.utils.LazyInitializer;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.Optional;
import net.garvotia.utils.RouteDecorationUtils;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Fournit des itinéraires.
 */
public class ItineraryCloudGateway extends AbstractCloudGateway<ItineraryCloudGateway.PlanService> {

    private static final String TAG = LogUtil.makeLogTag(ItineraryCloudGateway.class);

    /**
     * Formatter for the request's date parameter, created on first use; Locale.ENGLISH keeps the
     * output independent of the device locale.
     */
    private final LazyInitializer<DateFormat> mDateFormat = new LazyInitializer<DateFormat>() {
        @Override
        protected DateFormat initialize() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        }
    };
    /**
     * Formatter for the request's time parameter in 24-hour form, e.g. 14:05, also created on
     * first use and also fixed to Locale.ENGLISH.
     */
    private final LazyInitializer<DateFormat> mTimeFormat = new LazyInitializer<DateFormat>() {
        @Override
        protected DateFormat initialize() {
            return new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        }
    };

    public ItineraryCloudGateway() {
        // The relative "plan" path of PlanService is resolved against this base URL.
        super("https://api.garvotia.net/");
    }

    @Override
    protected int getTimeout() {
        return 20;
    }

    @Override
    protected void registerTypeAdapter(GsonBuilder gsonBuilder) {
        // The base adapters are registered first, so this override only adds the HexaColor
        // conversion used when parsing itinerary colors.
        super.registerTypeAdapter(gsonBuilder);
        gsonBuilder.registerTypeAdapter(Itinerary.HexaColor.class, new HexaColorTypeAdapter());
    }

    /**
     * Récupère les itinéraires entre 2 points.
     */
    public Single<List<Itinerary>> getItineraries(final Context context, final ItineraryRequest itineraryRequest) {
        // A walk optimization is not sent as optimize: optimize is set to null and walkReluctance
        // to 5 instead. Retrofit leaves null @Query values out, so in that case only
        // walkReluctance reaches the server, and in every other case walkReluctance is left out.
        OptimizeType optimizeType = itineraryRequest.getOptimizeType();
        Integer walkReluctance = null;

        if (OptimizeType.WALK.equals(itineraryRequest.getOptimizeType())) {
            optimizeType = null;
            walkReluctance = 5;
        }

        // The lambda below needs effectively final copies of the two values chosen above.
        final OptimizeType finalOptimizeType = optimizeType;
        final Integer finalWalkReluctance = walkReluctance;

        // observeOn moves the service call, the response checks and transform onto the io
        // scheduler, where transform's blocking lookups run.
        return getService(PlanService.class)
                .observeOn(Schedulers.io())
                .flatMap((service) -> service.get(
                        toString(itineraryRequest.getFrom()),
                        toString(itineraryRequest.getTo()),
                        toString(itineraryRequest.getTime(), mDateFormat),
                        toString(itineraryRequest.getTime(), mTimeFormat),
                        itineraryRequest.getTransitModes(),
                        finalOptimizeType,
                        finalWalkReluctance,
                        itineraryRequest.isWheelchair(),
                        itineraryRequest.isArriveBy(),
                        true,
                        itineraryRequest.getNumItineraries(),
                        Locale.getDefault().toString()
                ))
                .map(response -> {
                    // A server-side error becomes a PlannerException carrying its code and
                    // message, and a response with neither an error nor a plan becomes an
                    // IllegalStateException; both end the Single with onError.
                    final PlannerResponse.Error error = response.getError();
                    if (error != null) {
                        throw new PlannerException(error.getCode(), error.getMessage());
                    }
                    final PlannerResponse.Plan plan = response.getPlan();
                    if (plan == null) {
                        throw new IllegalStateException("No plan found.");
                    }
                    return plan.getItineraries();
                })
                .map(itineraries -> transform(context, itineraries, itineraryRequest.getTo().getLabel()));
    }

    /**
     * Builds a place parameter: the label alone when no coordinates are known, otherwise the
     * label, "::" and "lat,lon". For example, a label Gare at 47.21,-1.55 gives Gare::47.21,-1.55.
     */
    private static String toString(LatLngExt latLng) {
        final LatLng location = latLng.getLatLng();
        if (location == null) {
            return latLng.getLabel();
        } else {
            return latLng.getLabel() + "::" + location.latitude + "," + location.longitude;
        }
    }

    /**
     * The same request Date feeds both the date and the time parameter, each through its own
     * lazily created formatter.
     */
    private static String toString(Date date, LazyInitializer<DateFormat> transformer) {
        return transformer.get().format(date);
    }

    /**
     * Transformations diverses sur les résultats reçus.
     *
     * @param itineraries Les itinéraires.
     * @param destination Le nom de la destination.
     */
    private static List<Itinerary> transform(Context context, List<Itinerary> itineraries, String destination) {
        // Order matters here. fixBikesLegs and addWaitingTime change the leg list, so addRows runs
        // last and builds one row per final leg. fixWalkLegs runs before addWaitingTime so that
        // walk gaps it closes do not become wait legs.
        decorRoutes(itineraries);
        fixNames(itineraries, destination);
        fixWalkLegs(itineraries);
        fixBikesLegs(itineraries);
        fixBikesWalkingTime(itineraries);
        addWaitingTime(itineraries);
        addRows(context, itineraries);

        return itineraries;
    }

    /**
     * Complète les itinéraires avec les informations de {@link Route}.
     */
    private static void decorRoutes(List<Itinerary> itineraries) {
        // Each leg with a route code gets its colors and decoration from the routes database; legs
        // whose code is null are skipped.
        final RoutesDatabaseGateway routesDatabaseGateway = new RoutesDatabaseGateway();

        for (Itinerary intinerary : itineraries) {
            final List<Itinerary.Leg> legs = intinerary.getLegs();
            if (legs.isEmpty()) continue;

            for (Itinerary.Leg leg : legs) {
                if (leg.getRouteCode() != null) {
                    try {
                        // blockingGet waits for the lookup on the current thread. Any
                        // NullPointerException raised while reading the route is logged as a
                        // missing route, and the leg keeps whatever colors it already had.
                        final Route route = routesDatabaseGateway.getRoute(leg.getRouteCode()).blockingGet();
                        leg.setRouteColor(route.getBackColor());
                        leg.setRouteTextColor(route.getFrontColor());
                        leg.setRouteDecoration(route.getDecoration());
                    } catch (NullPointerException e) {
                        Log.e(TAG, String.format("No route found with code '%s'.", leg.getRouteCode()));
                    }
                }
            }
        }
    }

    /**
     * Force le nom de la dernère étape d'arrivée lorsqu'elle est pédestre.
     */
    private static void fixNames(List<Itinerary> itineraries, String destination) {
        for (Itinerary intinerary : itineraries) {
            final List<Itinerary.Leg> legs = intinerary.getLegs();
            if (legs.isEmpty()) continue;

            // Only the final leg is checked. When it is on foot, its arrival place is renamed to
            // the destination label passed in from the request.
            final Itinerary.Leg lastLeg = legs.get(legs.size() - 1);
            if ("WALK".equals(lastLeg.getMode())) {
                lastLeg.getTo().setName(destination);
            }
        }
    }

    /**
     * Supprime les erreurs de temps de marche entre deux étapes supérieures à une minute.
     */
    private static void fixWalkLegs(List<Itinerary> itineraries) {
        // Pulls a walk leg back so it starts when the previous leg ends, keeping its duration. For
        // example, a 5-minute walk starting at 10:07 after a leg ending at 10:04 becomes 10:04 to
        // 10:09. Gaps under one minute (60000 ms) are left alone.
        Itinerary.Leg previousLeg;
        Itinerary.Leg currentLeg;

        for (Itinerary intinerary : itineraries) {
            final List<Itinerary.Leg> legs = intinerary.getLegs();
            final int legCount = legs.size();

            for (int i = 0; i < legCount; i++) {
                // previousLeg is only set from index 2 onward, so the legs at indexes 0 and 1 are
                // never shifted.
                previousLeg = i > 1 ? legs.get(i - 1) : null;
                currentLeg = legs.get(i);

                if ("WALK".equals(currentLeg.getMode()) && previousLeg != null
                        && currentLeg.getStartTime() - previousLeg.getEndTime() >= DateUtils.MINUTE_IN_MILLIS) {
                    // The duration is captured before setStartTime changes the leg, so the new end
                    // time keeps the original length.
                    long duration = currentLeg.getDuration();
                    currentLeg.setStartTime(previousLeg.getEndTime());
                    currentLeg.setEndTime(currentLeg.getStartTime() + duration);
                }
            }
        }
    }

    /**
     * Regroupe les étapes 'BICYCLE - WALK - BICYCLE' ensemble pour éviter les transitions au lieu
     * d'un vélo à un autre.
     */
    private static void fixBikesLegs(List<Itinerary> itineraries) {
        // Collapses each BICYCLE, WALK, BICYCLE run into its first bike leg: that leg takes the
        // third leg's geometry, distance, end time and arrival place, and the walk leg and the
        // second bike leg are removed.
        for (Itinerary intinerary : itineraries) {
            final List<Itinerary.Leg> legs = intinerary.getLegs();
            final int legCount = legs.size();

            // The scan runs from the end, so removals happen at or above index i-1 and leave the
            // lower, still unvisited indexes unchanged.
            for (int i = legCount - 1; i >= 0; i--) {
                final Itinerary.Leg firstLeg = (i > 1) ? legs.get(i - 2) : null;
                final Itinerary.Leg secondLeg = (i > 1) ? legs.get(i - 1) : null;
                final Itinerary.Leg thirdLeg = legs.get(i);

                // For example, with legs B,W,B,W,B, at i=4 legs 2 to 4 merge into leg 2 and the
                // list becomes B,W,B; i then moves to 2, legs 0 to 2 merge, and a single bike leg
                // is left.
                if (firstLeg != null && secondLeg != null
                        && thirdLeg != null
                        && "BICYCLE".equals(firstLeg.getMode())
                        && "WALK".equals(secondLeg.getMode())
                        && "BICYCLE".equals(thirdLeg.getMode())) {
                    firstLeg.addLegGeometry(thirdLeg.getLegGeometry());
                    firstLeg.addDistance(thirdLeg.getDistance());
                    firstLeg.setEndTime(thirdLeg.getEndTime());
                    firstLeg.setTo(thirdLeg.getTo());
                    legs.remove(secondLeg);
                    legs.remove(thirdLeg);
                    // Deux étapes ont été retirées : reprendre depuis l'étape fusionnée.
                    i--;
                }
            }
        }
    }

    /**
     * Si la durée de l'itinéraire est égale au temps de marche, le temps de marche est recalculé
     * à partir des seules étapes de marche.
     */
    private static void fixBikesWalkingTime(List<Itinerary> itineraries) {
        for (Itinerary intinerary : itineraries) {
            // Runs only when the reported walk time equals the whole duration in seconds. The walk
            // time is then recomputed as the sum of the WALK legs, e.g. a 900 s itinerary with
            // walk legs of 60 s and 90 s gets 150 s.
            if (intinerary.getDuration(TimeUnit.SECONDS) == intinerary.getWalkTime()) {
                long walkTime = 0;

                for (Itinerary.Leg leg : intinerary.getLegs()) {
                    if ("WALK".equals(leg.getMode())) {
                        walkTime += leg.getDuration(TimeUnit.SECONDS);
                    }
                }

                intinerary.setWalkTime(walkTime);
            }
        }
    }

    /**
     * Ajoute les étapes d'attente aux itinéraires quand elles sont supérieures à 1 min.
     */
    private static void addWaitingTime(List<Itinerary> itineraries) {
        for (Itinerary intinerary : itineraries) {
            final List<Itinerary.Leg> legs = intinerary.getLegs();

            // The loop walks backwards so that inserting a WAIT leg at index i only shifts legs
            // already handled; it stops at 1 because each leg is compared with the one before it.
            for (int i = legs.size() - 1; i > 0; i--) {
                final Itinerary.Leg currentLeg = legs.get(i);
                final Itinerary.Leg previousLeg = legs.get(i - 1);

                // A gap of one minute or more becomes a WAIT leg covering it exactly, e.g. a
                // previous end of 10:05 and a next start of 10:08 give a 3-minute wait. Shorter
                // gaps get no leg.
                if (currentLeg.getStartTime() - previousLeg.getEndTime() >= DateUtils.MINUTE_IN_MILLIS) {
                    Itinerary.Leg leg = new Itinerary.Leg();
                    leg.setMode("WAIT");
                    leg.setStartTime(previousLeg.getEndTime());
                    leg.setEndTime(currentLeg.getStartTime());
                    legs.add(i, leg);
                }
            }
        }
    }

    /**
     * Ajoute les instructions d'affichage dans les champs "itinaryItem"  des itinéraires.
     */
    private static void addRows(Context context, List<Itinerary> itineraries) {
        // Each leg gets one display item. Walk and wait legs share a style, are mergeable and have
        // priority 1. Bike and transit legs are not mergeable and have priority 2. Any other leg
        // is logged and marked red.
        ItineraryLegItem itineraryLegItem;

        for (Itinerary itinerary : itineraries) {
            final ItineraryItem itineraryItem = new ItineraryItem();
            // The list is sized to the leg count because exactly one item is added per leg.
            final List<ItineraryLegItem> items = new ArrayList<>(itinerary.getLegs().size());

            for (Itinerary.Leg itineraryLeg : itinerary.getLegs()) {
                itineraryLegItem = new ItineraryLegItem();

                if ("WALK".equals(itineraryLeg.getMode())) {
                    itineraryLegItem.setColor(ContextCompat.getColor(context, R.color.walkTime));
                    itineraryLegItem.setDrawableResId(R.drawable.ic_planner_walk_20dp);
                    itineraryLegItem.setDrawableColor(ContextCompat.getColor(context, R.color.planningDrawable));
                    itineraryLegItem.setMergeable(true);
                    itineraryLegItem.setPriority(1);
                } else if ("WAIT".equals(itineraryLeg.getMode())) {
                    itineraryLegItem.setColor(ContextCompat.getColor(context, R.color.waitTime));
                    itineraryLegItem.setDrawableResId(R.drawable.ic_planner_wait_20dp);
                    itineraryLegItem.setDrawableColor(ContextCompat.getColor(context, R.color.planningDrawable));
                    itineraryLegItem.setMergeable(true);
                    itineraryLegItem.setPriority(1);
                } else if ("BICYCLE".equals(itineraryLeg.getMode())) {
                    final int colorBicloo = ContextCompat.getColor(context, R.color.bicloo);
                    itineraryLegItem.setColor(colorBicloo);
                    itineraryLegItem.setDrawableResId(R.drawable.ic_planner_bike_20dp);
                    itineraryLegItem.setDrawableColor(Color.WHITE);
                    itineraryLegItem.setMergeable(false);
                    itineraryLegItem.setPriority(2);
                    // The leg's own route color is overwritten with the bike color, so the leg and
                    // its row show the same color.
                    itineraryLeg.setRouteColor(colorBicloo);
                } else if (itineraryLeg.getRouteCode() != null) {
                    itineraryLegItem.setText(itineraryLeg.getRouteLetter());
                    // When decorRoutes found no colors, the fallbacks are a black background and
                    // white text; the decoration icon takes the text color.
                    itineraryLegItem.setColor(itineraryLeg.getRouteColor(Color.BLACK));
                    itineraryLegItem.setTextColor(itineraryLeg.getRouteTextColor(Color.WHITE));
                    itineraryLegItem.setDrawableResId(RouteDecorationUtils.getDecorationResId(itineraryLeg.getRouteDecoration()));
                    itineraryLegItem.setDrawableColor(itineraryLegItem.getTextColor());
                    itineraryLegItem.setMergeable(false);
                    itineraryLegItem.setPriority(2);
                } else {
                    Log.w(TAG, "Unsupported leg : " + itineraryLeg);
                    itineraryLegItem.setColor(Color.RED);
                }

                // Bike-share stops at either end of the leg get their station name, at the cost of
                // one blocking lookup per stop.
                cleanBikesName(context, itineraryLeg.getFrom());
                cleanBikesName(context, itineraryLeg.getTo());

                itineraryLegItem.setStart(itineraryLeg.getStartTime());
                itineraryLegItem.setEnd(itineraryLeg.getEndTime());

                items.add(itineraryLegItem);
            }

            itineraryItem.setItems(items);
            itinerary.setItineraryItem(itineraryItem);
        }
    }

    /**
     * Remplace le numéro de la station de Vélo par son nom.
     */
    private static void cleanBikesName(Context context, Itinerary.Place place) {
        // Only bike-share vertices are touched. The station id is looked up with a blocking call,
        // and the name changes only when a station is found; otherwise the place keeps its name.
        if (place != null && Itinerary.Place.VertexType.BIKESHARE.equals(place.getVertexType())) {
            final BikesRepository bikesRepository = new BikesRepository();
            final Optional<Bicloo> bicloo = bikesRepository.getBicloo(context, place.getBikeShareId()).blockingGet();
            if (!bicloo.isEmpty()) {
                place.setName(bicloo.get().getName());
            }
        }
    }

    /**
     * Retrofit interface for the planner's plan endpoint. Null optimize or walkReluctance values
     * are left out of the query string, and getItineraries always passes true for
     * showIntermediateStops.
     */
    interface PlanService {
        @GET("plan")
        Single<PlannerResponse> get(@Query("fromPlace") String fromPlace,
                                    @Query("toPlace") String toPlace,
                                    @Query("date") String date,
                                    @Query("time") String time,
                                    @Query("mode") TransitModes modes,
                                    @Query("optimize") OptimizeType type,
                                    @Query("walkReluctance") Integer walkReluctance,
                                    @Query("wheelchair") boolean wheelchair,
                                    @Query("arriveBy") boolean arriveBy,
                                    @Query("showIntermediateStops") Boolean showIntermediateStops,
                                    @Query("numItineraries") int numItineraries,
                                    @Query("locale") String locale);
    }
}
