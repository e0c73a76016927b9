/*
 * Shows routes in a grid backed by a database cursor. The cursor is loaded through execute once
 * the view exists, and a tapped cell is reported to the parent fragment as a Route, or as null for
 * the all-lines row.
 */
package net.garvotia.alerts.ui.post

import android.os.Bundle
import android.view.View
import android.widget.CursorAdapter
import android.widget.GridView
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.GridFragment
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route
import net.garvotia.routes.ui.RouteGridAdapter

class RouteTargetFragment : GridFragment() {

    private val routesDatabaseGateway = RoutesDatabaseGateway()
    private lateinit var adapter: CursorAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter starts without a cursor; load supplies one.
        adapter = RouteGridAdapter(requireContext(), null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listAdapter = adapter
        load()
    }

    override fun onListItemClick(parent: GridView, view: View, position: Int, id: Long) {
        super.onListItemClick(parent, view, position, id)
        val route = if (id == RouteGridAdapter.ALL_LINES_ROW_ID) {
            null
        } else {
            // Moves the adapter's cursor to the tapped position so getSingleFromCursor reads that
            // row.
            val cursor = adapter.cursor
            cursor.moveToPosition(position)
            routesDatabaseGateway.getSingleFromCursor(cursor)
        }
        callback?.onRouteSelected(route)
    }

    fun load() {
        execute({
            routesDatabaseGateway.getCursor()
        }, {
            // swapCursor returns the previous cursor, which is closed here; on the first load it
            // is null and nothing is closed.
            adapter.swapCursor(it)?.close()
        })
    }

    private val callback: Callback?
        get() {
            // Selections reach only a parent fragment that implements Callback; otherwise clicks
            // are dropped.
            return parentFragment as? Callback
        }

    interface Callback {
        fun onRouteSelected(route: Route?)
    }
}
