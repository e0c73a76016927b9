/*
 * Asks the server whether a newer database exists than the local one. It reads the local version
 * and mode from MetaDatabaseGateway and sends them in the path of a HEAD request. It then builds a
 * DatabaseVersion from the response headers only. Results arrive on the main thread.
 */
package net.garvotia.data.gateway.cloud;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import net.garvotia.data.gateway.database.MetaDatabaseGateway;
import net.garvotia.data.model.DatabaseVersion;

import okhttp3.Headers;

import retrofit2.Response;
import retrofit2.http.HEAD;
import retrofit2.http.Path;

/**
 * Database cloud gateway.
 */
public class DatabaseUpdateCloudGateway extends AbstractCloudGateway<DatabaseUpdateCloudGateway.DatabaseService> {

    public DatabaseUpdateCloudGateway() {
        super("https://api.garvotia.net/");
    }

    public Single<DatabaseVersion> getLastDatabaseVersion(Context context) {
        // A null mode means the mode stored in the local database info is used.
        return getLastDatabaseVersion(context, null);
    }

    public Single<DatabaseVersion> getLastDatabaseVersion(Context context, String mode) {
        // The context is passed, so the client gets the 3 MB HTTP disk cache.
        return getService(context, DatabaseService.class)
                .flatMap(service -> check(service, mode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Single<DatabaseVersion> check(final DatabaseService service, String mode) {
        return new MetaDatabaseGateway().getDatabaseInfo().flatMap(dbVersion -> {
            return check(service, dbVersion, mode);
        });
    }

    private Single<DatabaseVersion> check(final DatabaseService service, final MetaDatabaseGateway.DatabaseInfo dbVersion, String mode) {
        // A mode given by the caller overrides the locally stored one.
        final String databaseMode = mode != null ? mode : dbVersion.getMode();
        return service.database(dbVersion.getVersion(), databaseMode)
                .subscribeOn(Schedulers.io()).map(response -> {
                    final DatabaseVersion databaseInfo = new DatabaseVersion();

                    final Headers headers = response.headers();
                    // headers.get returns null when a header is absent, so version and location
                    // can be null.
                    databaseInfo.setVersion(headers.get("Nao-Database-Version"));
                    databaseInfo.setContentLocation(headers.get("Content-Location"));
                    // A missing or non-numeric Content-Length makes parseLong throw, which ends
                    // the Single with an error.
                    databaseInfo.setSize(Long.parseLong(headers.get("Content-Length")));
                    // parseBoolean gives true only for "true" in any case; a missing header gives
                    // false.
                    databaseInfo.setIsNewer(Boolean.parseBoolean(headers.get("Nao-Database-Version-Newer")));

                    return databaseInfo;
                });
    }

    protected interface DatabaseService {
        /**
         * HEAD returns no body, so Response<Void> is used to reach the headers.
         */
        @HEAD("databases/{databaseVersion}/{databaseMode}")
        Single<Response<Void>> database(@Path("databaseVersion") String version, @Path("databaseMode") String databaseMode);
    }


}
