/*
 * Builds the contents of a map marker's info window from one view inflated once and reused. The
 * marker title fills the first text line, and the snippet fills the second line or hides it when
 * empty.
 */
package net.garvotia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import net.garvotia.R;

public class PlaceInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final View mMarkerView;

    public PlaceInfoWindowAdapter(final Context context) {
        mMarkerView = LayoutInflater.from(context).inflate(R.layout.place_info_windows, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the default window frame, so getInfoContents below supplies only
        // the inner content.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        ((TextView) mMarkerView.findViewById(android.R.id.text1)).setText(marker.getTitle());
        TextView descriptionTextView = ((TextView) mMarkerView.findViewById(android.R.id.text2));
        if (TextUtils.isEmpty(marker.getSnippet())) {
            descriptionTextView.setVisibility(View.GONE);
        } else {
            descriptionTextView.setText(marker.getSnippet());
            descriptionTextView.setVisibility(View.VISIBLE);
        }
        // The same view instance is returned for every marker, so each call must reset both text
        // views.
        return mMarkerView;
    }

}
