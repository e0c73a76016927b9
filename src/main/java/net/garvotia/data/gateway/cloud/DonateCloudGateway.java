/*
 * Sends an in-app purchase to the donation endpoint. The Authorization header carries a token
 * signed over "/donate" and the purchase's JSON. zip waits for the token and the service proxy
 * before sending the request.
 */
package net.garvotia.data.gateway.cloud;

import android.util.Log;

import com.android.vending.billing.util.Purchase;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import net.garvotia.security.PrivateKeyFactory;
import net.garvotia.utils.CrashlyticsUtils;
import net.garvotia.utils.LogUtil;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Cloud gateway for donation method.
 */
public class DonateCloudGateway extends AbstractCloudGateway<DonateCloudGateway.DonateService> {

    private static final String TAG = LogUtil.makeLogTag(DonateCloudGateway.class);

    public DonateCloudGateway() {
        super("https://api.garvotia.net/");
    }

    /**
     * Sends the signed purchase to the donation API.
     */
    public Single<ResponseBody> donate(final Purchase purchase) {
        // The zipper returns the request Single itself, so the result is a Single of a Single that
        // flatMap(s -> s) flattens.
        return Single.zip(
                Single.just(purchase),
                getSecurityToken(purchase),
                getService(DonateService.class),
                (purchase1, token, service) -> service.donate(purchase1, token))
                .flatMap(s -> s);
    }

    private Single<String> getSecurityToken(final Purchase purchase) {
        // The purchase is serialized with a Gson from the same getGson setup that the request-body
        // converter uses.
        return Single.zip(Single.just(purchase), getGson(), (purchase1, gson) -> {
            String signature = "";
            try {
                final String data = gson.toJson(purchase1);
                final StringBuilder stringToSign = new StringBuilder("/donate");

                // Example: purchase JSON {"a":1} gives the signed text "/donate\n{\"a\":1}"; empty
                // JSON leaves just "/donate".
                if ((data != null) && (data.length() > 0)) {
                    stringToSign.append('\n').append(data);
                }

                final String signatureString = stringToSign.toString();
                signature = new PrivateKeyFactory().createSignatureToken(signatureString);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                CrashlyticsUtils.logException(e);
            }

            return signature;
        }).observeOn(Schedulers.computation());

    }

    interface DonateService {
        /**
         * The token goes in the Authorization header and the purchase is serialized as the JSON
         * body.
         */
        @POST("donate")
        Single<ResponseBody> donate(@Body Purchase purchase, @Header("Authorization") String token);
    }

}
