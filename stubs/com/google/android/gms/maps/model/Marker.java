// Stands in for the Google Maps SDK class Marker under Robolectric (play-services-maps can't run there).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map, made by GoogleMap.addMarker: it keeps its state, and remove() takes it off
 * its map (the list of markers that map keeps).
 */
public final class Marker {

    private final String id;
    private final List<Marker> map;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final boolean draggable;
    private final boolean flat;
    private final float zIndex;
    private float alpha = 1f;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(String id, MarkerOptions options, List<Marker> map) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position is set in the MarkerOptions");
        this.id = id;
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
        this.flat = options.isFlat();
        this.zIndex = options.getZIndex();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new NullPointerException("latlng cannot be null - a position is required.");
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isFlat() {
        return flat;
    }

    public float getZIndex() {
        return zIndex;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Shows this marker's info window, closing the one open on the same map. */
    public void showInfoWindow() {
        if (!map.contains(this)) return;
        for (Marker marker : map) marker.infoWindowShown = false;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{id=" + id + ", position=" + position + ", title=" + title + "}";
    }
}
