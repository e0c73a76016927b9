/*
 * Lists a route's directions for the current date, with an extra first row for all directions, and
 * passes the picked direction to the parent fragment. create stores the route in the arguments,
 * onCreate reads it back, and onViewCreated starts the first load. setRoute can reload later with
 * another route. Loads and picks each run through execute with a query step and a result step.
 * Each new call cancels the previous job of the same kind, so a stale result does not overwrite a
 * newer one.
 */
package net.garvotia.alerts.ui.post

import android.database.Cursor
import android.database.MatrixCursor
import android.database.MergeCursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ListView
import kotlinx.coroutines.Job
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.ListFragment
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.directions.data.database.DirectionsView
import net.garvotia.directions.data.model.Direction
import net.garvotia.directions.ui.DirectionAdapter
import net.garvotia.directions.ui.SmallDirectionAdapter
import net.garvotia.routes.data.model.Route
import java.util.Date

class DirectionTargetFragment : ListFragment() {

    interface Callback {
        fun onDirectionSelected(direction: Direction?)
    }

    private val directionsDatabaseGateway = DirectionsDatabaseGateway()

    private var adapter: CursorAdapter? = null
    private var routeJob: Job? = null
    private var directionJob: Job? = null
    private var route: Route? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts with no cursor; setRoute swaps one in when its query finishes.
        adapter = SmallDirectionAdapter(requireContext(), null)

        listAdapter = adapter
        route = arguments?.getParcelable(EXTRA_ROUTE)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_list_full_width, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads only when a route came in through the arguments.
        route?.let { setRoute(it) }
    }

    fun setRoute(route: Route) {
        // Hides the list while the new cursor is loading.
        setListShownNoAnimation(false)
        routeJob?.cancel()
        routeJob = execute(
            {
                // A null cursor from the gateway skips the extra row, and the adapter then
                // receives null.
                directionsDatabaseGateway.getCursor(Date(), route.id)?.addAllDirectionsRow()
            },
            { cursor ->
                adapter!!.swapCursor(cursor)?.close()
                // Jumps back to the first row, the all-directions row, after new data arrives.
                listView.setSelection(0)
                setListShown(true)
            }
        )

    }

    // Prepends a row with id -1 standing for "all directions"
    private fun Cursor.addAllDirectionsRow(): Cursor {
        val firstRow = MatrixCursor(DirectionsView.PROJECTION).apply {
            // Sets the first column to "-1" and leaves all other columns null.
            addRow(Array<String?>(DirectionsView.PROJECTION.size) { if (it == 0) "-1" else null })
        }
        // Puts the extra row ahead of the query rows, so list positions line up with merged cursor
        // positions.
        return MergeCursor(arrayOf(firstRow, this))
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The all-directions row reports null instead of a single direction.
        if (id == DirectionAdapter.ALL_DIRECTIONS_ROW_ID) {
            getCallback()?.onDirectionSelected(null)
            return
        }
        val cursor = adapter!!.cursor
        // Moves the adapter's shared cursor to the tapped row so the gateway reads that row.
        cursor.moveToPosition(position)
        // Drops any earlier pick still loading, so only the latest tap reaches the callback.
        directionJob?.cancel()
        directionJob = execute(
            { directionsDatabaseGateway.getSingleFromCursor(cursor) },
            { direction ->
                getCallback()?.onDirectionSelected(direction)
            }
        )
    }

    private fun getCallback(): Callback? {
        // Picks are silently dropped unless the parent fragment implements Callback.
        return parentFragment as? Callback
    }

    companion object {
        private const val EXTRA_ROUTE = "DirectionTagFragment.ROUTE"

        /**
         * Puts the route in the arguments so it survives fragment recreation and is read back in
         * onCreate.
         */
        fun create(route: Route): DirectionTargetFragment {
            val fragment = DirectionTargetFragment()
            val args = Bundle().apply {
                putParcelable(EXTRA_ROUTE, route)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
