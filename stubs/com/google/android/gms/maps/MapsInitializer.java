// Stands in for the Google Maps SDK class MapsInitializer under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Nothing to load here: the stand-in needs no renderer, so it always succeeds. */
    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("Context is null");
        return ConnectionResult.SUCCESS;
    }
}
