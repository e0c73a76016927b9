/*
 * Groups stops that share a map position into named clusters. cluster builds a TreeMap keyed by
 * position with LatLngComparator, so stops whose positions that comparator treats as equal land in
 * one group. Groups come out in the comparator's order. Each group then becomes a cluster with an
 * id counting up from 0 and a one-letter name counting up from 'A'.
 */
package net.garvotia.stations.data.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.garvotia.stations.domain.LatLngComparator;
import net.garvotia.stops.data.model.Stop;

public class StopCluster {

    private final long mId;
    private final String mName;
    private final LatLng mPosition;
    private final List<Stop> mStops = new ArrayList<Stop>();

    public static List<StopCluster> cluster(List<Stop> stops) {
        List<StopCluster> clusters = new ArrayList<StopCluster>();

        long id = 0;
        char group = 'A';
        final Map<LatLng, List<Stop>> map = map(stops);
        for (Map.Entry<LatLng, List<Stop>> entry : map.entrySet()) {
            final LatLng position = entry.getKey();
            final List<Stop> stopGroup = entry.getValue();

            if (stopGroup.isEmpty()) continue;

            final String name = String.valueOf(group);
            final StopCluster cluster = new StopCluster(id, name, position, stopGroup);

            clusters.add(cluster);

            group++;
            id++;
        }

        return clusters;
    }

    /**
     * Looks each position up and creates its list the first time it is seen, so stops keep their
     * input order within a group.
     */
    private static Map<LatLng, List<Stop>> map(List<Stop> stops) {
        final Map<LatLng, List<Stop>> map = new TreeMap<LatLng, List<Stop>>(new LatLngComparator());
        for (Stop stop : stops) {
            List<Stop> stopGroup = map.get(stop.getPosition());
            if (stopGroup == null) {
                stopGroup = new ArrayList<Stop>();
                map.put(stop.getPosition(), stopGroup);
            }

            stopGroup.add(stop);
        }
        return map;
    }

    /**
     * Copies the given stops into its own list; getStops returns that list itself, so callers can
     * change the cluster's contents.
     */
    public StopCluster(long id, String name, LatLng position, List<Stop> stops) {
        mId = id;
        mName = name;
        mPosition = position;
        mStops.addAll(stops);
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public double getLatitude() {
        return mPosition.latitude;
    }

    public double getLongitude() {
        return mPosition.longitude;
    }

    public LatLng getPosition() {
        return mPosition;
    }


    public List<Stop> getStops() {
        return mStops;
    }

}
