/*
 * Supplies a Google Maps info window showing a marker's title and, when present, its snippet,
 * using one inflated view reused for every marker.
 */
package net.garvotia.home.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import net.garvotia.R

/**
 * Adapter permettant d'afficher un InfoWindow avec un titre et une description.
 *
 * @constructor
 *
 * @param context Contexte
 */
class PlaceInfoWindowAdapter(context: Context) : GoogleMap.InfoWindowAdapter {
    /**
     * Inflated once with no parent; the same View is returned for each marker, so every call
     * overwrites the previous text and visibility.
     */
    private val markerView: View = LayoutInflater.from(context)
        .inflate(R.layout.place_info_window, null)

    override fun getInfoWindow(marker: Marker): View {
        val titleView = markerView.findViewById<TextView>(android.R.id.text1)
        titleView.text = marker.title

        val snippetView = markerView.findViewById<TextView>(android.R.id.text2)
        // Both a null and an empty snippet hide the second line.
        if (TextUtils.isEmpty(marker.snippet)) {
            snippetView.visibility = View.GONE
        } else {
            snippetView.text = marker.snippet
            snippetView.visibility = View.VISIBLE
        }

        return markerView
    }

    /**
     * Maps only asks for contents when getInfoWindow returns null, which never happens here.
     */
    override fun getInfoContents(marker: Marker): View? = null
}
