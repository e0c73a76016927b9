/*
 * Wraps a Retrofit service for the remote alerts API. Each public suspend method maps an Alert, or
 * a pair of ids, onto one HTTP call of AlertsService and returns its result unchanged.
 * AbstractCloudGateway holds the endpoint and supplies getService; the two overrides below are
 * hooks that base class declares. Methods that take an Alert read alert.id with !!, so they throw
 * NullPointerException before any request when the id is null.
 */
package net.garvotia.alerts.data.cloud

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

import java.util.Date

import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.core.data.cloud.adapter.DateJsonAdapter
import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

class AlertsCloudGateway :
    AbstractCloudGateway<AlertsCloudGateway.AlertsService>(endPoint = "https://api.busapp.example/") {

    /**
     * Created on first use, not at construction. Kotlin's default lazy is synchronized, so
     * concurrent first calls share one instance.
     */
    private val service: AlertsService by lazy { getService(AlertsService::class) }

    override fun isSecured(): Boolean {
        return true
    }

    /**
     * Registers DateJsonAdapter for java.util.Date, so Date values in bodies handled by this Gson
     * use it rather than Gson's default date handling.
     */
    override fun registerTypeAdapter(gsonBuilder: GsonBuilder) {
        gsonBuilder.registerTypeAdapter(Date::class.java, DateJsonAdapter())
    }

    /**
     * Methods that return a model type throw Retrofit's HttpException on a non-2xx status. Those
     * that return Response<Unit> do not, so callers of the like, comment and flag methods must
     * check isSuccessful themselves.
     */
    suspend fun all() = service.get()

    suspend fun getAlert(alertId: String) = service.getAlert(alertId)

    suspend fun post(alert: Alert) = service.post(alert)

    suspend fun like(alert: Alert) = service.postLike(alert.id!!)

    suspend fun unlike(alert: Alert) = service.deleteLike(alert.id!!)

    /**
     * Both overloads send the same request: this one takes an Alert and requires its id, the next
     * takes the id string directly.
     */
    suspend fun comment(alert: Alert, comment: String) =
        service.postComment(alert.id!!, AlertsService.AlertCommentPost(comment))

    suspend fun comment(alertId: String, comment: String) =
        service.postComment(alertId, AlertsService.AlertCommentPost(comment))

    suspend fun getComments(alert: Alert) = service.getComments(alert.id!!)

    /**
     * Both report methods post to the same flags route and differ only in the AlertFlag constant
     * sent as the body.
     */
    suspend fun reportAsSpam(alert: Alert) =
        service.postFlag(alert.id!!, AlertsService.AlertFlag.SPAM)

    suspend fun reportAsInappropriate(alert: Alert) =
        service.postFlag(alert.id!!, AlertsService.AlertFlag.INAPPROPRIATE)

    suspend fun likeComment(alertId: String, commentId: String) =
        service.postLikeComment(alertId, commentId)

    suspend fun unlikeComment(alertId: String, commentId: String) =
        service.deleteLikeComment(alertId, commentId)

    suspend fun reportCommentAsSpam(alertId: String, commentId: String) =
        service.postCommentFlag(alertId, commentId, AlertsService.AlertFlag.SPAM)

    suspend fun reportCommentAsInappropriate(alertId: String, commentId: String) =
        service.postCommentFlag(alertId, commentId, AlertsService.AlertFlag.INAPPROPRIATE)


    interface AlertsService {
        @GET("alerts")
        suspend fun get(): List<Alert>

        @GET("alerts/{alertId}")
        suspend fun getAlert(@Path("alertId") alertId: String): Alert

        @POST("alerts")
        suspend fun post(@Body alert: Alert): Alert

        // Liking and unliking share one path and differ only in the HTTP method; comment likes
        // below use the same POST and DELETE pairing.
        @POST("alerts/{alertId}/likes")
        suspend fun postLike(@Path("alertId") alertId: String): Response<Unit>

        @DELETE("alerts/{alertId}/likes")
        suspend fun deleteLike(@Path("alertId") alertId: String): Response<Unit>

        @POST("alerts/{alertId}/comments")
        suspend fun postComment(
            @Path("alertId") alertId: String,
            @Body comment: AlertCommentPost
        ): Response<Unit>

        @GET("alerts/{alertId}/comments")
        suspend fun getComments(@Path("alertId") alertId: String): List<AlertCommentView>

        @POST("alerts/{alertId}/flags")
        suspend fun postFlag(
            @Path("alertId") alertId: String,
            @Body flag: AlertFlag
        ): Response<Unit>

        @POST("alerts/{alertId}/comments/{commentId}/likes")
        suspend fun postLikeComment(
            @Path("alertId") alertId: String,
            @Path("commentId") commentId: String
        ): Response<Unit>

        @DELETE("alerts/{alertId}/comments/{commentId}/likes")
        suspend fun deleteLikeComment(
            @Path("alertId") alertId: String,
            @Path("commentId") commentId: String
        ): Response<Unit>

        @POST("alerts/{alertId}/comments/{commentId}/flags")
        suspend fun postCommentFlag(
            @Path("alertId") alertId: String,
            @Path("commentId") commentId: String,
            @Body flag: AlertFlag
        ): Response<Unit>

        // Gson serializes this as a JSON object with a single comment field.
        data class AlertCommentPost(
            @SerializedName("comment") val comment: String,
        )

        // Sent as a JSON object with one flag field. The gateway methods above use only the two
        // companion values, SPAM and INAPPROPRIATE.
        data class AlertFlag(
            @SerializedName("flag") val flag: String
        ) {
            companion object {
                val SPAM = AlertFlag("SPAM")
                val INAPPROPRIATE = AlertFlag("INAPPROPRIATE")
            }
        }
    }

}
