/*
 * Lists three kinds of stop step, with MIDDLE as ordinal zero.
 */
package net.garvotia.stops.data.model

enum class StopStep {
    MIDDLE,
    FIRST,
    LAST
}
