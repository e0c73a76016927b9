// Stands in for the Google Maps SDK class Dot under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

/** A dot in a stroke pattern. */
public final class Dot extends PatternItem {

    public Dot() {
    }

    @Override
    public String toString() {
        return "[Dot]";
    }
}
