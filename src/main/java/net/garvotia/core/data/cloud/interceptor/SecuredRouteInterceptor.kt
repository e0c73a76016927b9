package net.garvotia.core.data.cloud.interceptor

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.PrivateKeyFactory

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

import timber.log.Timber

class SecuredRouteInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val dateTime = Date()
        val originalRequest = chain.request()

        val requestBuilder = originalRequest.newBuilder()
            .addHeader("Date", synchronized(dateTimeParser) { dateTimeParser.format(dateTime) })
            .addHeader("Authorization", getSecurityToken(dateTime, originalRequest))

        val request = requestBuilder.build()

        return chain.proceed(request)
    }

    /**
     * Génère un jeton de sécurité signé à partir de la requête HTTP.
     *
     * @param dateTime  Date de la requête
     * @param request   Requête à sécuriser
     * @return Jeton à placer dans le champ Authorization
     */
    private fun getSecurityToken(dateTime: Date, request: Request): String {
        return try {
            val path = request.url.encodedPath
            val content = getBodyAsString(request)

            val sb = StringBuilder(path)
            // The signed text is the encoded path followed directly by the same Date string sent
            // in the header, so both must come from one Date value.
            sb.append(synchronized(dateTimeParser) { dateTimeParser.format(dateTime) })
            // A newline and the body are added only for a non-empty body; a request without a body
            // signs path plus date alone.
            if (content?.isNotEmpty() == true) {
                sb.append('\n')
                sb.append(content)
            }

            val keyFactory = PrivateKeyFactory()
            keyFactory.createSignatureToken(sb.toString())
        } catch (e: Exception) {
            Timber.e(e, "getSecurityToken")
            CrashlyticsUtils.logException(e)
            ""
        }
    }

    /**
     * Retourne le contenu du corps de la requête sous forme de chaîne de caractères.
     *
     * @param request   Requête à analyser
     * @return Contenu du corps ou null si la requête ne possède pas de contenu
     */
    private fun getBodyAsString(request: Request): String? {
        return request.body?.let { requestBody ->
            requestBody.run {
                val buffer = Buffer()
                try {
                    writeTo(buffer)
                } catch (e: IOException) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                } finally {
                    buffer.close()
                }

                // If writeTo failed, whatever reached the buffer before the error is returned,
                // possibly an empty string.
                buffer.readUtf8()
            }
        }
    }

    companion object {
        /**
         * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized on it;
         * English locale and GMT give RFC 1123 dates such as "Tue, 05 Mar 2024 14:03:09 GMT".
         */
        private val dateTimeParser: DateFormat =
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }
    }
}
