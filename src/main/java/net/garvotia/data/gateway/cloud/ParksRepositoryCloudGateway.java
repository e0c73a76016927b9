/*
 * Fetches public car park availability from an open-data search API and maps each returned record
 * to a Park. getAll obtains the Retrofit service and issues one request with the build's API key.
 * It then copies each record's fields into a new Park on the io scheduler. The request asks for at
 * most 100 rows, so no more parks than that can come back.
 */
package net.garvotia.data.gateway.cloud;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvotia.BuildConfig;
import net.garvotia.data.model.Park;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class ParksRepositoryCloudGateway extends AbstractCloudGateway<ParksRepositoryCloudGateway.ParksService> {

    interface ParksService {
        /**
         * The query string fixes the dataset and the facets and caps the result at 100 records;
         * only the API key changes per call.
         */
        @GET("records/1.0/search/?dataset=244400404_parkings-publics-nantes-disponibilites&facet=grp_nom&facet=grp_statut&rows=100")
        Single<ParksResult> getParks(@Query("apikey") String apiKey);
    }

    public ParksRepositoryCloudGateway() {
        super("https://data.nantesmetropole.fr/api/");
    }

    /**
     * Emits one Park per record, in response order; observeOn makes the mapping run on the io
     * scheduler.
     */
    public Single<List<Park>> getAll(final Context context) {
        return getService(context, ParksService.class)
                .flatMap(service -> service.getParks(BuildConfig.NOD_API_KEY))
                .observeOn(Schedulers.io())
                .map(parksResult -> {
                    final List<Park> parks = new ArrayList<>();
                    for (final ParksResult.Record record : parksResult.records) {
                        final Park park = new Park();
                        park.setId(record.fields.id);
                        park.setName(record.fields.name);
                        park.setStatus(record.fields.status);
                        park.setSpacesAvailable(record.fields.spacesAvailable);
                        park.setSpacesCount(record.fields.spacesCount);
                        park.setCompleteLevel(record.fields.completeLevel);
                        park.setTime(record.fields.time);
                        parks.add(park);
                    }
                    return parks;
                });
    }

    private static class ParksResult {
        @SerializedName("records")
        List<Record> records;

        private static class Record {
            @SerializedName("fields")
            Fields fields;
        }

        private static class Fields {
            @SerializedName("idobj")
            private Long id;

            @SerializedName("grp_nom")
            private String name;

            /**
             * The count, status and level fields are primitives, so they stay 0 when a record
             * lacks the key.
             */
            @SerializedName("grp_disponible")
            private int spacesAvailable;

            @SerializedName("grp_exploitation")
            private int spacesCount;

            @SerializedName("grp_statut")
            private int status;

            @SerializedName("grp_complet")
            private int completeLevel;

            @SerializedName("grp_horodatage")
            private Date time;
        }
    }
}
