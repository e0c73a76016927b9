/*
 * Declares the two view modes, Grid and List, with no extra data.
 */
package net.garvotia.itineraries.ui.settings

enum class ItineraryBanRoutesViewMode {
    Grid,
    List,
}
