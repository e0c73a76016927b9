/*
 * Renders each LatLngExt as a list row with its label as the title and a second line for the
 * address. The address line appears only when the address is non-empty and differs from the label.
 * A recycled row view is reused instead of being inflated again.
 */
package net.garvotia.itineraries.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import net.garvotia.R
import net.garvotia.core.data.model.LatLngExt

/**
 * ArrayAdapter used to display a list of [LatLngExt].
 */
class LatLngExtArrayAdapter(context: Context, objects: List<LatLngExt>) : ArrayAdapter<LatLngExt>(context, 0, objects) {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView as ViewGroup?) ?: layoutInflater.inflate(R.layout.list_item_lat_lng_ext, parent, false) as ViewGroup
        val title = view.findViewById<TextView>(R.id.itemTitle)
        val description = view.findViewById<TextView>(R.id.itemDescription)

        val latLngExt = getItem(position)!!
        title.text = latLngExt.label
        // With no distinct address, the title may wrap and the description is hidden. Otherwise
        // the title is held to one line above the visible address.
        if (TextUtils.isEmpty(latLngExt.address) || latLngExt.address == latLngExt.label) {
            title.setSingleLine(false)
            description.text = null
            description.visibility = View.GONE
        } else {
            title.setSingleLine(true)
            description.text = latLngExt.address
            description.visibility = View.VISIBLE
        }
        return view
    }
}
