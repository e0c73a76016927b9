/*
 * Mutable holder for one item and the marker and circle options to draw for it; unset fields stay
 * null.
 */
package net.garvotia.task;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

public class AddMarkerResult<T> {

    public MarkerOptions markerOptions;
    public CircleOptions circleOptions;
    public T item;

    @Override
    public String toString() {
        // circleOptions is left out of this text.
        return "AddMarkerResult{" +
                "markerOptions=" + markerOptions +
                ", item=" + item +
                '}';
    }
}
