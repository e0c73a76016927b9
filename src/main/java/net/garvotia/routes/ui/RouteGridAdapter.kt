/*
 * Binds routes cursor rows to grid cells that show a RouteView badge. Each cell caches its badge
 * in a ViewHolder tag when created, so binding avoids repeated view lookups.
 */
package net.garvotia.routes.ui

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import androidx.core.content.ContextCompat
import net.garvotia.R
import net.garvotia.routes.data.database.RoutesDatabaseGateway

class RouteGridAdapter(context: Context, c: Cursor?) : CursorAdapter(context, c, false) {

	private val layoutInflater = LayoutInflater.from(context)
	private val routesDatabaseGateway = RoutesDatabaseGateway()

	override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
		val view = layoutInflater.inflate(R.layout.grid_item_route, parent, false)

		val vh = ViewHolder()
		vh.routeView = view.findViewById(R.id.itemRoute)
		view.tag = vh

		return view
	}

	override fun bindView(view: View, context: Context, cursor: Cursor) {
		val vh = view.tag as ViewHolder

		val route = routesDatabaseGateway.getSingleFromCursor(cursor)

		// A row whose id equals ALL_LINES_ROW_ID stands for the whole network and shows an
		// infinity sign on the network background color instead of a route badge.
		if (route.id == ALL_LINES_ROW_ID) {
			val backgroundColor = ContextCompat.getColor(context, R.color.all_network_background)
			vh.routeView!!.setRoute(backgroundColor, "∞"/* Symbole "toutes les lignes" */)
		} else {
			vh.routeView!!.setRoute(route)
		}
	}

	private class ViewHolder {
		internal var routeView: RouteView? = null
	}

	companion object {
		/**
		 * Sentinel id compared against each row's route id in bindView.
		 */
		const val ALL_LINES_ROW_ID = -1L
	}
}
