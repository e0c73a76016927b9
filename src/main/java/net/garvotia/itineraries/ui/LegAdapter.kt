package net.garvotia.itineraries.ui

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.collection.ArraySet
import androidx.recyclerview.widget.RecyclerView
import net.garvotia.R
import net.garvotia.itineraries.data.model.Itinerary

/**
 * Adapter used to display a list of [Itinerary.Leg].
 */
class LegAdapter(
    context: Context,
    private val legs: List<Itinerary.Leg>,
    private val onLegClickListener: OnLegClickListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Zero means no header; any other value is the layout inflated at position 0.
     */
    private var headerResId: Int = 0
    private val disturbedRouteCodes = ArraySet<String>()

    /**
     * Sets the header view to be displayed at the top of the list.
     *
     * @param resId the resource identifier of the header view
     */
    fun setHeaderView(@LayoutRes resId: Int) {
        headerResId = resId
    }

    /**
     * Sets the disturbed routes alert.
     *
     * @param disturbedRoutes the collection of disturbed routes
     */
    fun setDisturbedRoutes(disturbedRoutes: ArraySet<String>?) {
        this.disturbedRouteCodes.clear()
        // The set is copied, so later changes to the caller's set are not seen until this is
        // called again.
        this.disturbedRouteCodes.addAll(disturbedRoutes!!)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Header rows are view type 0 and leg rows type 1. This numbering is what lets
        // onCreateViewHolder pass viewType to isHeaderPosition.
        return if (isHeaderPosition(position)) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (isHeaderPosition(viewType)) {
            val v = layoutInflater.inflate(headerResId, parent, false)
            HeaderViewHolder(v)
        } else {
            val v = layoutInflater.inflate(R.layout.list_item_leg, parent, false) as ViewGroup
            ViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows have nothing to bind.
        if (holder is ViewHolder) {
            bindLegView(holder, position)
        }
    }

    private fun bindLegView(holder: ViewHolder, pos: Int) {
        // The adapter position is shifted by the header offset. With a header, position 1 is
        // legs[0].
        val leg = legs[getPositionWithHeader(pos)]
        holder.legView.setIsLast(getPositionWithHeader(pos) == legs.size - 1)
        holder.legView.setLeg(leg)

        val routeCode = leg.routeCode
        // A leg with an empty route code never shows the alert, even if the set holds an empty
        // string.
        val hasPerturbation = !TextUtils.isEmpty(routeCode) && disturbedRouteCodes.contains(routeCode)
        holder.perturbation.visibility = if (hasPerturbation) View.VISIBLE else View.GONE

        // Without a listener, rows get no click handlers.
        onLegClickListener?.let { listener ->
            holder.view.setOnClickListener { listener.onLegClick(leg) }
            holder.legView.setShortcutClickListener { listener.onShortcutClick(it) }
            holder.perturbation.setOnClickListener { listener.onPerturbationClick(leg) }
        }
    }

    /**
     * Returns the [Itinerary.Leg] at the given position.
     *
     * @param position the position of the leg
     * @return the leg at the given position
     */
    fun getItem(position: Int): Itinerary.Leg {
        return legs[position]
    }

    override fun getItemCount(): Int {
        // The header, when set, adds one row to the leg count.
        return legs.size + getHeaderOffset()
    }

    private fun isHeaderPosition(position: Int): Boolean {
        return headerResId != 0 && position == 0
    }

    private fun getPositionWithHeader(position: Int): Int {
        return position - getHeaderOffset()
    }

    private fun getHeaderOffset(): Int {
        return if (headerResId == 0) 0 else 1
    }

    /**
     * Callback interface for leg click events.
     */
    interface OnLegClickListener {
        /**
         * Called when a leg is clicked.
         *
         * @param leg the clicked leg
         */
        fun onLegClick(leg: Itinerary.Leg)

        /**
         * Called when the shortcut of a leg is clicked.
         *
         * @param leg the leg whose shortcut was clicked
         */
        fun onShortcutClick(leg: Itinerary.Leg)

        /**
         * Called when a perturbation is clicked.
         *
         * @param leg the leg with the perturbation
         */
        fun onPerturbationClick(leg: Itinerary.Leg)
    }

    /**
     * ViewHolder for leg items.
     *
     * @param v the root view of the leg item
     */
    class ViewHolder(v: ViewGroup) : RecyclerView.ViewHolder(v) {
        val view: View = v
        val legView: LegView = v.findViewById(R.id.itemLeg)
        val perturbation: View = v.findViewById(R.id.itemPerturbation)
    }

    /**
     * ViewHolder for the header view.
     *
     * @param v the root view of the header
     */
    class HeaderViewHolder(v: View?) : RecyclerView.ViewHolder(v!!)
}
