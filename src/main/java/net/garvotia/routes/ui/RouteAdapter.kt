/*
 * Binds rows of a routes cursor to list items with sticky headers grouped by route type. newView
 * inflates the full or compact layout and caches its child views as tags keyed by their ids.
 * bindView reads those views back, turns the row into a route via RoutesDatabaseGateway, and fills
 * the badge, the headsigns and the accessibility text. Both header methods move the adapter's
 * cursor to the given position and read its type column.
 */
package net.garvotia.routes.ui

import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.TextView
import net.garvotia.R
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.database.RoutesTable
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

open class RouteAdapter @JvmOverloads constructor(context: Context, c: Cursor? = null, compact: Boolean = false) : CursorAdapter(context, c, false), StickyListHeadersAdapter {

	private val layoutInflater = LayoutInflater.from(context)
	private val layoutId = if (compact) R.layout.list_item_route_small else R.layout.list_item_route
	private val routesDatabaseGateway = RoutesDatabaseGateway()
	/**
	 * Keyed by route type code. A code that has no entry reads back as 0 from get, which
	 * getHeaderView treats as unknown.
	 */
	private val routeTypes = SparseIntArray()

	init {
		// Route type codes mapped to their header labels
		routeTypes.put(0, R.string.ui_routeType_tram)
		routeTypes.put(1, R.string.ui_routeType_subway)
		routeTypes.put(2, R.string.ui_routeType_rail)
		routeTypes.put(3, R.string.ui_routeType_bus)
		routeTypes.put(4, R.string.ui_routeType_ferry)
		routeTypes.put(702, R.string.ui_routeType_express)
		routeTypes.put(704, R.string.ui_routeType_local)
		routeTypes.put(705, R.string.ui_routeType_night)
		routeTypes.put(711, R.string.ui_routeType_shuttle)
		routeTypes.put(713, R.string.ui_routeType_school)
		routeTypes.put(714, R.string.ui_routeType_replacement)
	}

	/**
	 * Subclasses may inflate another layout, but it must still contain the item ids that newView
	 * looks up.
	 */
	protected open fun createView(inflater: LayoutInflater, parent: ViewGroup): View = inflater.inflate(layoutId, parent, false)

	override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
		val view = createView(layoutInflater, parent)

		view.setTag(R.id.itemRoute, view.findViewById(R.id.itemRoute))
		view.setTag(R.id.itemFirstLine, view.findViewById(R.id.itemFirstLine))
		view.setTag(R.id.itemSecondLine, view.findViewById(R.id.itemSecondLine))

		return view
	}

    override fun bindView(view: View, context: Context, cursor: Cursor) {
		val ivRoute = view.getTag(R.id.itemRoute) as RouteView
		val tvFirstLine = view.getTag(R.id.itemFirstLine) as TextView
		// Nullable cast because the compact layout may have no second line; a null here selects
		// the letter-only branch below.
		val tvSecondLine = view.getTag(R.id.itemSecondLine) as? TextView

		val route = routesDatabaseGateway.getSingleFromCursor(cursor)
		ivRoute.setRoute(route)

		var contentDescription = context.getString(R.string.format_route, route.letter)
		// Without a second line, only the formatted route letter is shown. Otherwise, an origin
		// that is empty or equal to the destination collapses to one line, e.g. when both
		// headsigns hold the same stop name.
		if (tvSecondLine == null) {
			tvFirstLine.text = context.getString(R.string.format_route, route.letter)
		} else if (TextUtils.isEmpty(route.headsignFrom) || route.headsignFrom == route.headsignTo) {
			tvFirstLine.text = route.headsignTo
			tvSecondLine.visibility = View.GONE
			contentDescription += ", ${route.headsignTo}."
		} else if (TextUtils.isEmpty(route.headsignTo) || route.headsignTo == route.headsignFrom) {
			tvFirstLine.text = route.headsignFrom
			tvSecondLine.visibility = View.GONE
			contentDescription += ", ${route.headsignFrom}."
		} else {
			tvFirstLine.text = route.headsignFrom
			tvSecondLine.text = route.headsignTo
			tvSecondLine.visibility = View.VISIBLE
			contentDescription += ", ${route.headsignFrom}, ${route.headsignTo}."
		}

		view.contentDescription = contentDescription
	}


	override fun getHeaderView(position: Int, header: View?, parent: ViewGroup): View {
		var header = header
		if (header == null) {
			header = layoutInflater.inflate(R.layout.list_item_header, parent, false)
		}


		cursor.moveToPosition(position)
		val routeTypeId = cursor.getInt(RoutesTable.COL_TYPE_ID)

		val routeTypeStringId = routeTypes.get(routeTypeId)

		// Zero means the type code had no entry, so the header shows the raw code instead of a
		// label.
		if (routeTypeStringId != 0) {
			(header as TextView).setText(routeTypeStringId)
		} else {
			(header as TextView).text = "Unknown : $routeTypeId"
		}

		return header
	}

	override fun getHeaderId(position: Int): Long {
		cursor.moveToPosition(position)
		// The header id is the type code itself, so rows of the same type share one header, e.g.
		// every row of type 3 falls under the bus label.
		return cursor.getInt(RoutesTable.COL_TYPE_ID).toLong()
	}
}
