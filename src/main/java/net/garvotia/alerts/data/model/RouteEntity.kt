/*
 * Holds a route's agency, code, label, color and decoration, built from an alert's fields with
 * defaults for a missing label or color, and matched against a Route by agency and code.
 */
package net.garvotia.alerts.data.model

import android.graphics.Color

import com.google.gson.annotations.SerializedName

import net.garvotia.core.domain.ColorUtils
import net.garvotia.routes.data.model.Route

data class RouteEntity(
    @SerializedName("agencyCode")
    var agencyCode: String? = null,
    @SerializedName("routeCode")
    var routeCode: String? = null,
    @SerializedName("routeLabel")
    var routeLabel: String,
    @SerializedName("routeColor")
    var routeColor: Int = Color.GRAY,
    @SerializedName("routeDecoration")
    var routeDecoration: Int? = null,
) {
    /**
     * This overloads equals rather than overriding Any.equals, so it runs only when a Route is
     * passed. It compares agency and route code and ignores label, color and decoration.
     */
    fun equals(other: Route) = agencyCode == other.agencyCode && routeCode == other.code

    companion object {
        fun fromAlertEntity(alertEntity: AlertEntity): RouteEntity {
            return RouteEntity(
                alertEntity.agencyCode,
                alertEntity.routeCode,
                alertEntity.routeLabel ?: "",
                ColorUtils.parseColor(alertEntity.routeColor),
                alertEntity.routeDecoration,
            )
        }
    }
}
