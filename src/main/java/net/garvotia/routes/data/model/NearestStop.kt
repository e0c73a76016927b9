package net.garvotia.routes.data.model

import net.garvotia.stops.data.model.Stop

data class NearestStop(
    val stop: Stop,
    val distance: Float,
)
