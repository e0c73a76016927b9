// Stands in for the Google Maps SDK class PatternItem under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

/** One element of a polyline's stroke pattern. */
public class PatternItem {

    PatternItem() {
    }
}
