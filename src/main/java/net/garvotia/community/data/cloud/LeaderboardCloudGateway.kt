/*
 * Fetches, submits and removes leaderboard entries through a Retrofit service interface rooted at
 * the gateway's base URL. get turns the Timeline enum into a query value and can ask to bypass
 * caches. post and delete fetch the service from getService without the context that the get path
 * passes.
 */
package net.garvotia.community.data.cloud

import android.content.Context

import java.util.Locale

import net.garvotia.community.data.model.Leaderboard
import net.garvotia.core.data.cloud.gateway.AbstractCloudGateway

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Query

class LeaderboardCloudGateway(context: Context) :
    AbstractCloudGateway<LeaderboardCloudGateway.LeaderboardService>("https://api.transit-app.example/") {

    private val serviceSync = getService(LeaderboardService::class.java, context)

    suspend fun get(
        timeline: Timeline = Timeline.MONTHLY,
        noCache: Boolean = false
    ): Leaderboard? {
        // Locale.ENGLISH keeps the query stable on any device locale: MONTHLY becomes "monthly"
        // and ALL_TIME becomes "all_time". A null cacheControl leaves the header off, while
        // noCache sends "Cache-Control: no-cache".
        return serviceSync.get(timeline.name.lowercase(Locale.ENGLISH), if (noCache) "no-cache" else null)
    }

    suspend fun post(
        userName: String,
        avatar: Int
    ) {
        getService(LeaderboardService::class.java).post(userName, avatar)
    }

    suspend fun delete() {
        getService(LeaderboardService::class.java).delete()
    }

    interface LeaderboardService {
        /**
         * The two fields go as a form-encoded PUT body, for example name=Ann&avatar=3.
         */
        @FormUrlEncoded
        @PUT("leaderboard/users")
        suspend fun post(
            @Field("name") userName: String,
            @Field("avatar") avatar: Int
        )

        @DELETE("leaderboard/users")
        suspend fun delete()

        @GET("leaderboard")
        suspend fun get(
            @Query("timeline") timelineId: String,
            @Header("Cache-Control") cacheControl: String?
        ): Leaderboard?
    }

    enum class Timeline {
        MONTHLY, ALL_TIME
    }
}
