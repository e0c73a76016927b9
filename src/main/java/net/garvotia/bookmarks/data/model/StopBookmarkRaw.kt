/*
 * Plain data holder that pairs a numeric id with route, direction and stop codes.
 */
package net.garvotia.bookmarks.data.model

data class StopBookmarkRaw(
    var id: Long = 0,
    var routeCode: String,
    var directionCode: String,
    var stopCode: String
)
