/*
 * Ways a trip may be travelled: walking, transit or a rented bicycle.
 */
package net.garvotia.data.model;

public enum TransitMode {

	WALK,
	TRANSIT,
	BICYCLE_RENT;

}
