/*
 * Base for Retrofit gateways bound to one service interface T and one endpoint. Subclasses call
 * getService, which builds a new OkHttpClient and Retrofit instance on every call, shaped by the
 * overridable timeout, secured flag and type-adapter hook. The Gson instance is built lazily once
 * and shared by all of those calls.
 */
package net.garvotia.core.data.cloud.gateway

import net.garvotia.core.data.cloud.CloudSettings
import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import net.garvotia.core.data.cloud.interceptor.NaoInterceptor
import net.garvotia.core.data.cloud.interceptor.SecuredRouteInterceptor
import net.garvotia.itineraries.data.cloud.TransitModesConverterFactory
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

abstract class AbstractCloudGateway<T : Any>(private val endPoint: String) {

    companion object {
        private const val DBG = false
    }

    protected val gson: Gson by lazy {
        GsonBuilder().run {
            disableHtmlEscaping()
            // The subclass hook runs before create(), on first use of gson, so the adapters it
            // registers apply to every service this gateway builds.
            registerTypeAdapter(this)
            create()
        }
    }

    /**
     * Only the read and connect timeouts follow getTimeout; the write timeout stays at 20 seconds.
     * Application interceptors run in the order added, so NaoInterceptor comes before the secured
     * and logging ones. Retrofit asks converter factories in order too, so
     * TransitModesConverterFactory is consulted before Gson.
     */
    private fun getRestAdapter(gson: Gson, context: Context?) = NaoInterceptor().let { naoInterceptor ->
            OkHttpClient.Builder()
                    .readTimeout(getTimeout(), TimeUnit.SECONDS)
                    .connectTimeout(getTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(naoInterceptor).apply {
                        if (isSecured()) {
                            addInterceptor(SecuredRouteInterceptor())
                        }
                        if (context != null) {
                            // 3 * 1024 * 1024 = 3,145,728 bytes of response cache in the app cache
                            // directory; without a context this client caches nothing.
                            cache(Cache(context.cacheDir, 3 * 1024 * 1024))
                        }
                        if (DBG) {
                            addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
                        }
                    }.build()
        }.let { okHttpClient ->
            Retrofit.Builder()
                    .addConverterFactory(TransitModesConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(CoroutineCallAdapterFactory())
                    .client(okHttpClient)
                    .baseUrl(CloudSettings.url(endPoint))
                    .build()
        }

    /**
     * Each call builds a fresh client and cache, so a caller that keeps the returned service
     * reuses one.
     */
    protected fun getService(serviceClass: Class<T>, context: Context? = null): T = getRestAdapter(gson, context).create(serviceClass)
    protected fun getService(serviceClass: KClass<T>, context: Context? = null): T = getRestAdapter(gson, context).create(serviceClass.java)

    /**
     * Timeout for REST requests.
     * @return the timout in seconds
     */
    protected open fun getTimeout(): Long = 10L

    /**
     * Define if the requests go through the secured route interceptor
     */
    protected open fun isSecured(): Boolean = false

    protected open fun registerTypeAdapter(gsonBuilder: GsonBuilder) { }
}
