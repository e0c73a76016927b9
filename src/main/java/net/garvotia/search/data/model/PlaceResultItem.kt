/*
 * Common contract for items listed among place results, each exposing a Long id through
 * placeResultId.
 */
package net.garvotia.search.data.model

interface PlaceResultItem {
    val placeResultId: Long
}
