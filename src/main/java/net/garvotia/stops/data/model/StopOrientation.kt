/*
 * Lists the orientations a stop step can take, NONE coming first.
 */
package net.garvotia.stops.data.model

enum class StopOrientation {
    NONE,
    STRAIGHT,
    LEFT,
    RIGHT
}
