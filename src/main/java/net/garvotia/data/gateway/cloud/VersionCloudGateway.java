package net.garvotia.data.gateway.cloud;

import io.reactivex.Single;

import net.garvotia.data.model.Version;

import retrofit2.http.GET;

/**
 * Passerelle permettant la récupération des informations de versions disponibles depuis le cloud.
 */
public class VersionCloudGateway extends AbstractCloudGateway<VersionCloudGateway.VersionService> {

    public VersionCloudGateway() {
        super("https://api.garvotia.net/");
    }

    /**
     * Reads the server's version information. No scheduler is set here.
     */
    public Single<Version> getVersion() {
        return getService(VersionService.class).flatMap(VersionService::get);
    }

    interface VersionService {
        @GET("version")
        Single<Version> get();
    }

}
