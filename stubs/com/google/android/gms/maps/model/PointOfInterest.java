// Stands in for the Google Maps SDK class PointOfInterest under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

/** A place of the base map that the user tapped. */
public final class PointOfInterest {

    public final LatLng latLng;
    public final String placeId;
    public final String name;

    public PointOfInterest(LatLng latLng, String placeId, String name) {
        this.latLng = latLng;
        this.placeId = placeId;
        this.name = name;
    }

    @Override
    public String toString() {
        return "PointOfInterest{latLng=" + latLng + ", placeId=" + placeId + ", name=" + name + "}";
    }
}
