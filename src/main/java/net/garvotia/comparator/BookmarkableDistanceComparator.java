/*
 * Orders bookmarkables first by their group order, and breaks ties by straight-line distance from
 * a reference location when one has been set.
 */
package net.garvotia.comparator;

import android.location.Location;
import android.location.LocationManager;

import java.util.Comparator;

import net.garvotia.data.model.Bookmarkable;

public class BookmarkableDistanceComparator implements Comparator<Bookmarkable> {

    private final BookmarkableOrderComparator mBookmarkableOrderComparator = new BookmarkableOrderComparator();
    /**
     * Reference point for tie-breaking; while it is null, items with equal group order stay equal
     * (0).
     */
    private Location mLocationToCompare;

    public void setLocationToCompare(Location locationToCompare) {
        this.mLocationToCompare = locationToCompare;
    }

    @Override
    public int compare(Bookmarkable lhs, Bookmarkable rhs) {
        int result = mBookmarkableOrderComparator.compare(lhs, rhs);

        if (result == 0 && mLocationToCompare != null) {
            return compareDistance(lhs, rhs);
        } else {
            return result;
        }
    }

    /**
     * Wraps each bookmarkable's coordinates in a Location so that Location.distanceTo gives metres
     * from the reference point, and the nearer item sorts first, e.g. 120 m before 800 m.
     */
    private int compareDistance(Bookmarkable lhs, Bookmarkable rhs) {
        Location locationA = new Location(LocationManager.GPS_PROVIDER);
        locationA.setLatitude(lhs.getLatitude());
        locationA.setLongitude(lhs.getLongitude());

        Location locationB = new Location(LocationManager.GPS_PROVIDER);
        locationB.setLatitude(rhs.getLatitude());
        locationB.setLongitude(rhs.getLongitude());

        Float distanceA = mLocationToCompare.distanceTo(locationA);
        Float distanceB = mLocationToCompare.distanceTo(locationB);

        return distanceA.compareTo(distanceB);
    }
}
