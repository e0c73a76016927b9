// Stands in for the Google Maps SDK class RoundCap under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

/** A semicircle cap on a polyline's end. */
public final class RoundCap extends Cap {

    public RoundCap() {
    }

    @Override
    public String toString() {
        return "[RoundCap]";
    }
}
