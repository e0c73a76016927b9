/*
 * Orders map points by descending latitude, then by descending longitude.
 */
package net.garvotia.stations.domain;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

public class LatLngComparator implements Comparator<LatLng> {

    @Override
    public int compare(LatLng lhs, LatLng rhs) {
        // The arguments are swapped to reverse the order; e.g. latitude 48.9 sorts before 48.1.
        final int latitudeCompare = Double.compare(rhs.latitude, lhs.latitude);

        if (latitudeCompare == 0) {
            return Double.compare(rhs.longitude, lhs.longitude);
        } else {
            return latitudeCompare;
        }
    }
}
