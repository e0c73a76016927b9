/*
 * Holds a named group with an ordering position, and id defaults to 0.
 */
package net.garvotia.settings.data.model

data class Group(
    var id: Long = 0,
    var name: String,
    var order: Int,
)
