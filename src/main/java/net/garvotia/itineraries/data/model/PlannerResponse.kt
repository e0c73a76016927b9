/*
 * Holds a planner reply parsed from JSON with Gson names, carrying a plan with its endpoints and
 * itineraries or an error object, either of which may be null.
 */
package net.garvotia.itineraries.data.model

import com.google.gson.annotations.SerializedName
import net.garvotia.itineraries.domain.PlannerException
import net.garvotia.search.data.model.Place

class PlannerResponse(
    @SerializedName("plan")
    val plan: Plan? = null,

    @SerializedName("error")
    val error: Error? = null,
) {
    inner class Plan(
        @SerializedName("from")
        val from: Place,

        @SerializedName("to")
        val to: Place,

        @SerializedName("itineraries")
        val itineraries: List<Itinerary>,
    )

    /**
     * JSON "msg" fills message and JSON "message" fills tag, and a missing id leaves code at 0.
     */
    inner class Error(
        @SerializedName("id")
        val code: Int = 0,

        @SerializedName("msg")
        val message: String? = null,

        @SerializedName("message")
        val tag: String? = null,
    ) {

        /**
         * Only builds and returns the exception, and the caller decides whether to throw it.
         */
        fun hasPlannerException() =
            PlannerException(code, tag, message)
    }
}
