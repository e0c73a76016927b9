/*
 * Reads and publishes traffic entries through a Retrofit TrafficService. Publishing first
 * serializes the entry with the gateway's Gson and signs the request path plus that JSON. It then
 * sends the signature in the Authorization header, with the entry as the body.
 */
package net.garvotia.data.gateway.cloud;

import android.util.Log;

import com.google.gson.GsonBuilder;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import net.garvotia.data.cloud.adapter.DateJsonAdapter;
import net.garvotia.data.cloud.adapter.RouteJsonAdapter;
import net.garvotia.data.model.Route;
import net.garvotia.data.model.Traffic;
import net.garvotia.security.PrivateKeyFactory;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class TrafficsCloudGateway extends AbstractCloudGateway<TrafficsCloudGateway.TrafficService> {

    private static final String TAG = LogUtil.makeLogTag(TrafficsCloudGateway.class);

    public TrafficsCloudGateway() {
        super("https://api.garvotia.net/");
    }

    public Single<List<Traffic>> getAll() {
        return getService(TrafficService.class).flatMap(TrafficService::get);
    }

    /**
     * Zips the entry, its token and the service; the zipper returns the request Single itself,
     * which flatMap then flattens into the resulting Traffic.
     */
    public Single<Traffic> post(Traffic traffic) {
        return Single.zip(
                Single.just(traffic),
                getSecurityToken(traffic),
                getService(TrafficService.class),
                (myTraffic, securityToken, trafficService) -> trafficService.post(myTraffic, securityToken))
                .flatMap(single -> single);
    }

    /**
     * Adds Date and Route adapters after the parent's own registrations.
     */
    @Override
    protected void registerTypeAdapter(GsonBuilder builder) {
        super.registerTypeAdapter(builder);
        builder.registerTypeAdapter(Date.class, new DateJsonAdapter());
        builder.registerTypeAdapter(Route.class, new RouteJsonAdapter());
    }

    /**
     * Any failure while serializing or signing is logged and reported, and the token's initial
     * value is returned instead of an error, so the zip still emits and the request is still sent.
     */
    private Single<String> getSecurityToken(Traffic post) {
        return Single.zip(
                Single.just(post),
                getGson(),
                (myPost, gson) -> {
                    String signatureToken = "";

                    try {
                        String jsonPost = gson.toJson(myPost);
                        // The signed text is "/traffics" alone, or "/traffics", a newline and the
                        // JSON when the JSON is non-empty.
                        StringBuilder sb = new StringBuilder();
                        sb.append("/traffics");
                        if (jsonPost != null && jsonPost.length() > 0) {
                            sb.append('\n');
                            sb.append(jsonPost);
                        }
                        signatureToken = new PrivateKeyFactory().createSignatureToken(sb.toString());
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        CrashlyticsUtils.logException(e);
                    }
                    return signatureToken;
                })
                .observeOn(Schedulers.computation());
    }

    interface TrafficService {
        @GET("traffics")
        Single<List<Traffic>> get();

        @POST("traffics")
        Single<Traffic> post(@Body Traffic post, @Header("Authorization") String securityToken);
    }

}
