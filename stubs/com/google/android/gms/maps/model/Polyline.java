// Stands in for the Google Maps SDK class Polyline under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A line on a map, made by GoogleMap.addPolyline; remove() takes it off its map. */
public final class Polyline {

    /**
     * Every value is fixed when the line is made, since this stub has no setters such as
     * setPoints, setColor or setWidth, unlike the Maps SDK's Polyline, which changes a drawn line
     * in place.
     */
    private final String id;
    private final List<Polyline> map;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final float zIndex;
    private final Cap startCap;
    private final Cap endCap;
    private final List<PatternItem> pattern;

    public Polyline(String id, PolylineOptions options, List<Polyline> map) {
        this.id = id;
        this.map = map;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.width = options.getWidth();
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
        this.startCap = options.getStartCap();
        this.endCap = options.getEndCap();
        this.pattern = options.getPattern() == null ? null : Collections.unmodifiableList(new ArrayList<>(options.getPattern()));
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public Cap getStartCap() {
        return startCap;
    }

    public Cap getEndCap() {
        return endCap;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void remove() {
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Polyline{id=" + id + ", " + points.size() + " points}";
    }
}
