// Stands in for the Google Maps SDK class PolylineOptions under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** What a polyline to add looks like; each setter returns these options. */
public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = 0xff000000;
    private float zIndex;
    /**
     * Both caps stay null until set in this stub, unlike the Maps SDK, whose options and polylines
     * start with a ButtCap at each end.
     */
    private Cap startCap;
    private Cap endCap;
    private List<PatternItem> pattern;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions startCap(Cap startCap) {
        if (startCap == null) throw new NullPointerException("startCap must not be null");
        this.startCap = startCap;
        return this;
    }

    public PolylineOptions endCap(Cap endCap) {
        if (endCap == null) throw new NullPointerException("endCap must not be null");
        this.endCap = endCap;
        return this;
    }

    public PolylineOptions pattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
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

    @Override
    public String toString() {
        return "PolylineOptions{" + points.size() + " points, width=" + width + ", color=#" + Integer.toHexString(color) + "}";
    }
}
