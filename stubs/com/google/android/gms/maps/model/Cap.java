// Stands in for the Google Maps SDK class Cap under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

/** How a polyline's end is drawn. */
public class Cap {

    Cap() {
    }
}
