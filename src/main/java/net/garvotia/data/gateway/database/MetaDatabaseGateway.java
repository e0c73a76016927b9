/*
 * Reads the key/value rows of the metadata table and turns single values into typed results. Each
 * typed getter looks up one key through getByColumn and maps its text with asString, asDate,
 * asLong or asDouble. getDatabaseInfo and getMapBounds combine several lookups with Single.zip, so
 * an error in any lookup or conversion fails the combined result.
 */
package net.garvotia.data.gateway.database;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import net.garvotia.data.model.Meta;

public class MetaDatabaseGateway extends AbstractDatabaseGateway<Meta> {

    private static final String[] PROJECTION = new String[]{
            "key",
            "value"
    };

    public MetaDatabaseGateway() {
        super("");
        setProjection(PROJECTION);
    }

    public Single<String> getCityName() {
        return getByKey("city.name")
                .map(asString());
    }

    public Single<String> getDatabaseVersion() {
        return getByKey("database.version")
                .map(asString());
    }

    public Single<String> getDatabaseMode() {
        return getByKey("database.mode")
                .map(asString());
    }

    public Single<DatabaseInfo> getDatabaseInfo() {
        return Single.zip(
                getDatabaseVersion(),
                getDatabaseMode(),
                DatabaseInfo::new
        );
    }

    /**
     * Long.valueOf throws on text that is not a whole number, which surfaces as an error of the
     * Single.
     */
    public Single<Long> getMainEquipmentId() {
        return getByKey("equipments.mainEquipmentId")
                .map(asLong());
    }

    public Single<Date> getServiceStart() {
        return getByKey("service.start")
                .map(asDate());
    }

    public Single<Date> getServiceEnd() {
        return getByKey("service.end")
                .map(asDate());
    }

    /**
     * Makes four separate lookups and zips them. LatLngBounds takes the south-west corner first,
     * so the corners are passed in that order.
     */
    public Single<LatLngBounds> getMapBounds() {
        Single<Double> northEastLatitude = getByKey("map.bounds.northEastLatitude").map(asDouble());
        Single<Double> northEastLongitude = getByKey("map.bounds.northEastLongitude").map(asDouble());
        Single<Double> southWestLatitude = getByKey("map.bounds.southWestLatitude").map(asDouble());
        Single<Double> southWestLongitude = getByKey("map.bounds.southWestLongitude").map(asDouble());

        return Single.zip(northEastLatitude, northEastLongitude, southWestLatitude, southWestLongitude,
                (neLat, neLng, swLat, swLng) -> {
                    LatLng northEast = new LatLng(neLat, neLng);
                    LatLng southWest = new LatLng(swLat, swLng);
                    return new LatLngBounds(southWest, northEast);
                });
    }

    private Single<Meta> getByKey(String key) {
        return getByColumn("metadata", "key", key);
    }

    private Function<Meta, String> asString() {
        return Meta::getValue;
    }

    private Function<Meta, Date> asDate() {
        return meta -> parseDate(meta.getValue());
    }

    private Function<Meta, Long> asLong() {
        return meta -> Long.valueOf(meta.getValue());
    }

    private Function<Meta, Double> asDouble() {
        return meta -> Double.valueOf(meta.getValue());
    }

    public Single<Cursor> getCursor() {
        return getCursor("metadata");
    }

    public Single<List<Meta>> getMeta() {
        return getCursor()
                .observeOn(Schedulers.computation())
                .map(list());
    }

    /**
     * Column 0 is the key and 1 the value, in PROJECTION order.
     */
    @Override
    public Meta getSingleFromCursor(Cursor c) {
        final String key = c.getString(0);
        final String value = c.getString(1);

        return new Meta(key, value);
    }

    /**
     * Holds the version and mode strings that getDatabaseInfo reads together.
     */
    public static class DatabaseInfo {
        private String mVersion;
        private String mMode;

        public DatabaseInfo(String version, String mode) {
            this.mVersion = version;
            this.mMode = mode;
        }

        public String getVersion() {
            return mVersion;
        }

        public String getMode() {
            return mMode;
        }
    }
}
