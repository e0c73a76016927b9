// Stands in for the Google Maps SDK class Circle under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on a map, made by GoogleMap.addCircle; remove() takes it off its map. */
public final class Circle {

    private final String id;
    private final List<Circle> map;
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    public Circle(String id, CircleOptions options, List<Circle> map) {
        if (options.getCenter() == null) throw new IllegalArgumentException("no center is set in the CircleOptions");
        this.id = id;
        this.map = map;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Circle{id=" + id + ", center=" + center + ", radius=" + radius + "}";
    }
}
