/*
 * Search optimization choices; ItineraryRequest defaults to QUICK and parcels them by name.
 */
package net.garvotia.data.model;

public enum OptimizeType {
	QUICK,
	TRANSFERS,
	WALK
}
