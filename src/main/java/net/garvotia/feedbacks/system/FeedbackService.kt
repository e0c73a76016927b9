/*
 * Uploads a feedback message and its attachment files as one multipart POST on the IntentService
 * worker thread. The attachment files are deleted only if sending did not throw. Callers build the
 * intent with create, which parcels the message under a single extra key. onHandleIntent reads the
 * message back and builds a new OkHttp client and Retrofit service for each request. It then turns
 * each attachment path into a form part and runs the call synchronously.
 */
package net.garvotia.feedbacks.system

import net.garvotia.core.data.cloud.CloudSettings
import android.app.IntentService
import android.content.Context
import android.content.Intent

import java.io.File
import java.util.concurrent.TimeUnit

import net.garvotia.R
import net.garvotia.core.data.cloud.interceptor.NaoInterceptor
import net.garvotia.feedbacks.data.model.FeedbackMessage

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap

import timber.log.Timber

/**
 * Sends message by calling the API endpoint.
 */
class FeedbackService : IntentService(FeedbackService::class.java.simpleName) {

    override fun onHandleIntent(intent: Intent?) {
        Timber.i("onHandleIntent $intent")
        intent ?: return

        // The extra must hold a message, because a missing or null one throws here.
        val message: FeedbackMessage = intent.getParcelableExtra(ARG_MESSAGE)!!

        val interceptor = NaoInterceptor()
        // Connect, read and write may each take up to three minutes, which leaves room for slow
        // uploads.
        val httpClient = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(3, TimeUnit.MINUTES)
            .readTimeout(3, TimeUnit.MINUTES)
            .writeTimeout(3, TimeUnit.MINUTES)
            .addInterceptor(interceptor)

        val service = Retrofit.Builder()
            .baseUrl(CloudSettings.url("https://api.transit.example/"))
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(httpClient.build())
            .build()
            .create(AcopoleHttpService::class.java)

        val attachments = message.attachments
        val attachmentsMap = mutableMapOf<String, RequestBody>()
        attachments.forEach { path ->
            val file = File(path)
            val requestFile: RequestBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            // Retrofit writes the key into name="<key>", so report.txt yields name="attachment";
            // filename="report.txt". Two files with the same name share one key, and only the last
            // of them is sent.
            val key = String.format("%s\"; filename=\"%s", "attachment", file.name)
            attachmentsMap[key] = requestFile
        }

        try {
            val subject = getString(R.string.ui_feedback_subject)
            // execute blocks until a response arrives, and an HTTP error status does not throw, so
            // it still counts as sent. A null replyTo leaves the from part out.
            service.post(subject, message.replyTo, message.content, attachmentsMap).execute()
        } catch (e: Exception) {
            Timber.e(e, "FeedbackService")
            return
        }

        // Attachments are deleted only when the upload did not throw, so a failed send keeps
        // them.
        deleteAttachment(message)
    }

    /**
     * Paths that no longer exist are skipped, and a failed delete is ignored.
     */
    private fun deleteAttachment(message: FeedbackMessage) {
        message.attachments.forEach { path ->
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    private interface AcopoleHttpService {
        @Multipart
        @POST("acopole")
        fun post(
            @Part("subject") subject: String,
            @Part("from") from: String?,
            @Part("body") body: String,
            @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>
        ): Call<ResponseBody>
    }

    companion object {
        private const val ARG_MESSAGE = "FeedbackService.MESSAGE"

        /**
         * Create intent to send message.
         */
        fun create(context: Context?, message: FeedbackMessage?): Intent {
            // The message should not be null, because onHandleIntent reads it with !!.
            val intent = Intent(context, FeedbackService::class.java)
            intent.putExtra(ARG_MESSAGE, message)
            return intent
        }
    }

}
