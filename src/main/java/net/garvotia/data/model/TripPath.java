/*
 * Holds a trip's stops and the polyline options for drawing its path and its border.
 */
package net.garvotia.data.model;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import net.garvotia.routes.data.model.TripStop;

public class TripPath {

    public List<TripStop> stops;
    public PolylineOptions pathOptions;
    public PolylineOptions pathBorderOptions;


}
