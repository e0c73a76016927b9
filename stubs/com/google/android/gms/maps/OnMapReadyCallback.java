// Stands in for the Google Maps SDK interface OnMapReadyCallback under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
