// Stands in for the Google Maps SDK class Gap under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

/** A gap of {@code length} pixels in a stroke pattern. */
public final class Gap extends PatternItem {

    public final float length;

    public Gap(float length) {
        this.length = Math.max(0f, length);
    }

    @Override
    public String toString() {
        return "[Gap: length=" + length + "]";
    }
}
