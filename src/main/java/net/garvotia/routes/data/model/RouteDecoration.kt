package net.garvotia.routes.data.model

object RouteDecoration {
    const val RAFFLE = 5
}
