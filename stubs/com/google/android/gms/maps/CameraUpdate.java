// Stands in for the Google Maps SDK class CameraUpdate under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, made by CameraUpdateFactory: it gives the new position for a map. */
public final class CameraUpdate {

    interface Move {
        CameraPosition from(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
