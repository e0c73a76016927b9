/*
 * Planner optimization choices; the form controller treats QUICK as the default.
 */
package net.garvotia.itineraries.data.model

enum class OptimizeType {
    QUICK,
    TRANSFERS,
    WALK,
    WHEELCHAIR;
}
