// Stands in for the Google Maps SDK class BitmapDescriptor under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker: a bitmap, or a drawable resource id (0 when it is a bitmap). */
public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return bitmap != null
                ? "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}"
                : "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
    }
}
