/*
 * Transport modes that a TransitModes set can enable or disable.
 */
package net.garvotia.itineraries.data.model

enum class TransitMode {
    WALK,
    TRANSIT,
    TRAM,
    RAIL,
    BUS,
    FERRY,
    BICYCLE_RENT
}
