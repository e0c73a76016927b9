/*
 * Builds Retrofit service proxies asynchronously for the base URL each subclass passes to the
 * constructor. getGson creates the Gson, getRestAdapter wraps it in a Retrofit with an OkHttp
 * client, and getService turns that into the typed proxy. Subclasses can add Gson adapters through
 * registerTypeAdapter and change read and connect timeouts through getTimeout. Each getService
 * call runs this whole chain again, so every call gets its own Gson, client and Retrofit.
 */
package net.garvotia.data.gateway.cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.garvotia.data.cloud.converter.TransitModesConverterFactory;
import net.garvotia.data.cloud.interceptor.NaoInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Cloud Gateway - Retrofit based
 *
 * @param <T> Service interface
 */
public abstract class AbstractCloudGateway<T> {

    /**
     * Retrofit's baseUrl rejects a URL whose path does not end in '/', so every subclass endpoint
     * needs the trailing slash.
     */
    private final String mEndPoint;

    public AbstractCloudGateway(String endPoint) {
        super();
        this.mEndPoint = endPoint;
    }

    /**
     * @return The Gson
     */
    protected Single<Gson> getGson() {
        // cache() only lets subscribers of this returned Single share one Gson; every call to
        // getGson builds a new one. The result is delivered on the main thread.
        return Single.fromCallable(() -> {
            final GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping();
            // The hook runs before create(), so adapters a subclass registers are part of the
            // built Gson.
            registerTypeAdapter(builder);
            return builder.create();
        }).cache().subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Register {@link com.google.gson.TypeAdapter}.
     *
     * @param builder The GsonBuilder
     */
    protected void registerTypeAdapter(final GsonBuilder builder) {
    }

    /**
     * @return Timeout en seconds
     */
    protected int getTimeout() {
        // Used for the read and connect timeouts only; the write timeout stays fixed at 20
        // seconds.
        return 10;
    }

    /**
     * @return The RestAdapter
     */
    private Single<Retrofit> getRestAdapter(Context context) {
        return getGson().map(gson -> {
            final NaoInterceptor naoInterceptor = new NaoInterceptor();

            final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                    .readTimeout(getTimeout(), TimeUnit.SECONDS)
                    .connectTimeout(getTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(naoInterceptor);

            // A null context (from getService(Class)) gives a client with no HTTP disk cache.
            if (context != null) {
                final int cacheSizeInMb = 3;
                // 3 * 1024 * 1024 = 3,145,728 bytes, kept in the app's cache directory.
                final int cacheSize = (cacheSizeInMb * 1024 * 1024);
                final Cache cache;
                cache = new Cache(context.getCacheDir(), cacheSize);
                httpClientBuilder.cache(cache);
            }

            // Retrofit asks converter factories in the order they are added and uses the first
            // that handles a type, so TransitModesConverterFactory gets first pick.
            return new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(TransitModesConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .client(httpClientBuilder.build())
                    .baseUrl(mEndPoint)
                    .build();

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @param context      The context
     * @param myRestClient The service class
     * @return The service
     */
    protected Single<T> getService(Context context, Class<T> myRestClient) {
        // This observeOn overrides the main-thread delivery of getRestAdapter, so the proxy is
        // emitted on an io thread.
        return this.getRestAdapter(context).map(restAdapter -> restAdapter.create(myRestClient)).
                subscribeOn(Schedulers.io()).
                observeOn(Schedulers.io());
    }

    /**
     * @param myRestClient The service class
     * @return The service
     */
    protected Single<T> getService(Class<T> myRestClient) {
        // Same as the overload above, but with no context, so responses are never disk-cached.
        return this.getRestAdapter(null).map(restAdapter -> restAdapter.create(myRestClient)).
                subscribeOn(Schedulers.io()).
                observeOn(Schedulers.io());
    }

}
