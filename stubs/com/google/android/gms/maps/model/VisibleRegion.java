// Stands in for the Google Maps SDK class VisibleRegion under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

/** What the map view shows, as the bounds of its corners. */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    @Override
    public String toString() {
        return "VisibleRegion{latLngBounds=" + latLngBounds + "}";
    }
}
