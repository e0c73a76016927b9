/*
 * Searches places for a text query by running two sources side by side: the device Geocoder for
 * addresses and the Nominatim search service for points of interest. Both sources are limited to
 * the map bounds stored in the local database. get zips the two lists, addresses first, and
 * delivers the result on the main thread. Each source replaces its own failure with an empty list,
 * so one failing source does not remove the other's results. PlaceDeserializer, registered with
 * the service's Gson, turns Nominatim JSON into Place objects.
 */
package net.garvotia.data.gateway.cloud;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.garvotia.data.gateway.database.MetaDatabaseGateway;
import net.garvotia.data.model.Place;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.RxUtils;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Récupère les adresses et points d'intérêts par rapport à une adresse recherchée.
 */
public class PlacesCloudGateway extends AbstractCloudGateway<PlacesCloudGateway.PlaceService> {

    private static final String TAG = LogUtil.makeLogTag(PlacesCloudGateway.class);

    /**
     * Maps Geocoder results to ADDRESS places. A feature name longer than 4 characters becomes the
     * name, with the formatted address as vicinity. A shorter or empty one, such as a house number
     * 12, gives the formatted address as the name. One StringBuilder is passed to every
     * formatAddress call.
     */
    private static final Function<List<Address>, List<Place>> MAP_ADDRESS_PLACE = addresses -> {
        final List<Place> places = new ArrayList<>();
        final StringBuilder addressBuilder = new StringBuilder();

        for (final Address address : addresses) {
            final Place place = new Place(Place.Type.ADDRESS);
            place.setLocation(new LatLng(address.getLatitude(), address.getLongitude()));
            if (!TextUtils.isEmpty(address.getFeatureName()) && address.getFeatureName().length() > 4) {
                place.setName(address.getFeatureName());
                place.setVicinity(FormatUtils.formatAddress(address, addressBuilder));
            } else {
                place.setName(FormatUtils.formatAddress(address, addressBuilder));
            }
            places.add(place);
        }

        return places;
    };

    private final Geocoder mGeocoder;

    public PlacesCloudGateway(final Context context) {
        super("https://nominatim.openstreetmap.org/");
        // The Geocoder is created with the device's default locale.
        mGeocoder = new Geocoder(context, Locale.getDefault());
    }

    @Override
    protected void registerTypeAdapter(GsonBuilder gsonBuilder) {
        super.registerTypeAdapter(gsonBuilder);
        gsonBuilder.registerTypeAdapter(Place.class, new PlaceDeserializer());
    }

    /**
     * Récupère les adresses et points d'intérêts pour une requête donnée.
     */
    public Single<List<Place>> get(Context context, final String query) {
        // zip waits for both lists. The combined list is sized for both and keeps addresses ahead
        // of places.
        return Single.zip(
                getAddresses(query),
                getPlaces(context, query),
                (addresses, places) -> {
                    final List<Place> allPlaces = new ArrayList<>(addresses.size() + places.size());
                    allPlaces.addAll(addresses);
                    allPlaces.addAll(places);
                    return allPlaces;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnError(throwable -> {
                    CrashlyticsUtils.logException(throwable);
                    Log.e(TAG, "getPlaces " + throwable.getMessage(), throwable);
                });
    }

    private Single<List<Place>> getAddresses(final String query) {
        return new MetaDatabaseGateway().getMapBounds()
                .observeOn(Schedulers.io())
                .map(bounds -> {
                    try {
                        // Asks for at most 10 matches inside a rectangle given as lower-left
                        // latitude and longitude, then upper-right latitude and longitude.
                        // Exceptions.propagate wraps the checked exception so that it flows as
                        // onError.
                        return mGeocoder.getFromLocationName(query, 10,
                                bounds.southwest.latitude, bounds.southwest.longitude,
                                bounds.northeast.latitude, bounds.northeast.longitude);
                    } catch (Exception e) {
                        throw Exceptions.propagate(e);
                    }
                })
                .map(MAP_ADDRESS_PLACE)
                .onErrorReturnItem(new ArrayList<>())
                .doOnError((throwable) -> {
                    CrashlyticsUtils.logException(throwable);
                    Log.e(TAG, "getAddresses " + throwable.getMessage(), throwable);
                });
    }

    private Single<List<Place>> getPlaces(final Context context, final String query) {
        // flatZip receives the service and the viewbox string, and the lambda returns the search
        // Single for up to 10 results in the device language. A failure gives an empty list.
        return RxUtils.flatZip(
                getService(context, PlaceService.class),
                getDefaultLocation(),
                (service, defaultLocation) -> service
                        .getPlaces(query, defaultLocation, Locale.getDefault().getLanguage(), 10)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io()))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .onErrorReturnItem(new ArrayList<>())
                .doOnError((throwable) -> {
                    CrashlyticsUtils.logException(throwable);
                    Log.e(TAG, "getPlaces " + throwable.getMessage(), throwable);
                });
    }

    private Single<String> getDefaultLocation() {
        // Builds the Nominatim viewbox as the south-west longitude and latitude followed by the
        // north-east longitude and latitude. For example, SW 47.1,-1.7 and NE 47.3,-1.4 give
        // -1.7,47.1,-1.4,47.3. %s uses Double.toString, so decimals always use a point. cache()
        // lets repeated subscriptions to the returned Single reuse the first result.
        return new MetaDatabaseGateway().getMapBounds()
                .map(bounds -> String.format("%s,%s,%s,%s",
                        bounds.southwest.longitude,
                        bounds.southwest.latitude,
                        bounds.northeast.longitude,
                        bounds.northeast.latitude))
                .cache();
    }

    interface PlaceService {
        /**
         * bounded=1 limits results to the viewbox, and addressdetails=1 adds the address object
         * that parseName and parseAddress read.
         */
        @GET("search?format=json&addressdetails=1&bounded=1")
        Single<List<Place>> getPlaces(@Query("q") String q,
                                      @Query("viewbox") String viewbox,
                                      @Query("accept-language") String locale,
                                      @Query("limit") int limit);
    }

    /**
     * Parse la réponse de Nominatim.
     */
    private class PlaceDeserializer implements JsonDeserializer<Place> {

        @Override
        public Place deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Fields are filled in order, and any exception stops the rest. The place is still
            // returned with what was set, e.g. a result without an address object keeps its id but
            // gets no name.
            final Place place = new Place(Place.Type.ADDRESS);
            final JsonObject root = jsonElement.getAsJsonObject();
            try {
                place.setId(root.get("place_id").getAsString());
                place.setName(parseName(root));
                place.setVicinity(parseAddress(root.get("address").getAsJsonObject()));
                place.setLocation(parseGeometry(root));
                place.setEstablishmentType(parseType(root.get("type").getAsString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return place;
        }

        /**
         * Uses the address entry keyed by the result's type, e.g. type bakery reads
         * address.bakery. When that entry is missing or null, it falls back to the first part of
         * display_name.
         */
        private String parseName(JsonObject root) {
            final String type = root.get("type").getAsString();
            final String displayName = root.get("display_name").getAsString();

            final JsonObject address = root.get("address").getAsJsonObject();
            final JsonElement element = address.get(type);

            if (element == null || element.isJsonNull()) {
                return parseDisplayName(displayName);
            } else {
                return element.getAsString();
            }
        }

        private String parseDisplayName(String value) {
            if (TextUtils.isEmpty(value)) return value;

            // Returns the text before the first comma, e.g. "Gare, Rue X, Ville" gives "Gare". A
            // string with no comma, or one starting with a comma, is returned whole.
            final int separatorIndex = value.indexOf(',');
            if (separatorIndex > 0) {
                return value.substring(0, separatorIndex);
            } else {
                return value;
            }
        }

        private String parseAddress(JsonObject address) {
            final List<String> elements = new ArrayList<>();

            // The vicinity is the road, or the suburb when there is no road, followed by the city,
            // town or village, joined by ", ". For example, road Rue X and city Ville give "Rue X,
            // Ville"; missing parts are dropped.
            if (address.has("road")) {
                elements.add(address.get("road").getAsString());
            } else if (address.has("suburb")) {
                elements.add(address.get("suburb").getAsString());
            }

            if (address.has("city")) {
                elements.add(address.get("city").getAsString());
            } else if (address.has("town")) {
                elements.add(address.get("town").getAsString());
            } else if (address.has("village")) {
                elements.add(address.get("village").getAsString());
            }

            return TextUtils.join(", ", elements);
        }

        private LatLng parseGeometry(JsonObject root) {
            // Gson's getAsDouble also parses numbers written as JSON strings.
            final double lat = root.getAsJsonPrimitive("lat").getAsDouble();
            final double lon = root.getAsJsonPrimitive("lon").getAsDouble();

            return new LatLng(lat, lon);
        }

        private String parseType(String type) {
            if (type == null) return null;

            // binarySearch requires Place.ESTABLISHMENTS to be sorted. A non-negative index means
            // the type is in that list and is kept; otherwise the place gets no establishment
            // type.
            final int foundIndex = Arrays.binarySearch(Place.ESTABLISHMENTS, type);
            if (foundIndex > -1) {
                return type;
            }
            return null;
        }

    }
}
