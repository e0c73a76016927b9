// Stands in for the Google Maps SDK class Projection under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between LatLng and view pixels with Web-Mercator math: at zoom z the world is
 * 256 dp * 2^z wide, and the camera target sits at the centre of the view less the map padding.
 * Tilt and bearing are not drawn, so they don't change the projection.
 */
public final class Projection {

    static final double MAX_LATITUDE = 85.05112877980659;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double anchorX;
    private final double anchorY;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.anchorX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        this.anchorY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        this.worldSize = worldSize(camera.zoom, density);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mercatorX(camera.target.longitude);
        // the nearer copy of the point, east or west
        if (dx > 0.5) dx -= 1.0;
        else if (dx < -0.5) dx += 1.0;
        double dy = mercatorY(location.latitude) - mercatorY(camera.target.latitude);
        return new Point((int) Math.round(anchorX + dx * worldSize), (int) Math.round(anchorY + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mercatorX(camera.target.longitude) + (point.x - anchorX) / worldSize;
        double y = mercatorY(camera.target.latitude) + (point.y - anchorY) / worldSize;
        return new LatLng(latitudeOf(Math.max(0.0, Math.min(1.0, y))), longitudeOf(x));
    }

    /** The bounds of the whole view (the map padding included). */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (width >= worldSize) {
            // the view is wider than the world: every longitude shows
            west = -180.0;
            east = Math.nextDown(180.0);
        }
        return new VisibleRegion(new LatLngBounds(
                new LatLng(southwest.latitude, west), new LatLng(northeast.latitude, east)));
    }

    /** The world's width in pixels at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** 0 at longitude -180, 1 at 180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** 0 at the north edge of the world (latitude 85.05), 1 at its south edge. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitudeOf(double mercatorX) {
        return mercatorX * 360.0 - 180.0;
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * mercatorY))));
    }
}
