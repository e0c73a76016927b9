/*
 * Lists the stops for one Direction, with an extra first row that is reported as a null stop. The
 * direction comes from arguments written by create. onViewCreated loads the stops cursor through
 * execute, puts the extra row in front with a MergeCursor and swaps it into the adapter; on
 * failure the list is emptied and a default error text is shown. A click is turned into a Stop, or
 * null, and reported to a parent fragment that implements Callback.
 */
package net.garvotia.alerts.ui.post

import android.database.MatrixCursor
import android.database.MergeCursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ListView
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.ListFragment
import net.garvotia.directions.data.model.Direction
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.database.StopsQueryTable
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.StopAdapter
import timber.log.Timber

class StopTargetFragment : ListFragment() {

    private var stopsDatabaseGateway: StopsDatabaseGateway = StopsDatabaseGateway()
    private var direction: Direction? = null
    private lateinit var adapter: CursorAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = StopAdapter(requireContext(), null)
        listAdapter = adapter
        // Null when the fragment was built without create's arguments; then onViewCreated loads
        // nothing.
        direction = arguments?.getParcelable(ARG_DIRECTION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_list_full_width, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        direction?.let { setDirection(it) }
    }

    /**
     * Can be called again for another direction; each swap closes the cursor it replaces.
     */
    fun setDirection(direction: Direction) {
        execute({
            stopsDatabaseGateway.getCursor(direction.id)
        }, {
            // One-row cursor with the same columns as the stop query: the first column holds "-1"
            // and every other column is null. onListItemClick treats an id of -1 as this row.
            val extraCursor = MatrixCursor(StopsQueryTable.PROJECTION).apply {
                addRow(Array<String?>(StopsQueryTable.PROJECTION.size) {
                    when (it) {
                        0 -> "-1"
                        else -> null
                    }
                })
            }
            // The extra row comes first, so it sits at position 0 and the stops start at position
            // 1.
            val mergeCursor = MergeCursor(arrayOf(extraCursor, it))
            adapter.swapCursor(mergeCursor)?.close()

            // Shows the list and jumps to the top so the extra row is in view.
            setListShown(true)
            listView.setSelection(0)
        }, {
            Timber.e("setDirection ${it.message}")
            setListShown(true)
            // Removes and closes the current cursor so the list is empty and the error text
            // appears.
            adapter.swapCursor(null)?.close()
            setEmptyText(getString(R.string.ui_error_default))
        })
    }

    override fun onListItemClick(parent: ListView, view: View, position: Int, id: Long) {
        super.onListItemClick(parent, view, position, id)
        val stop = if (id == -1L) {
            null
        } else {
            val cursor = adapter.cursor
            // The adapter's cursor is the merged one, so this position already counts the extra
            // row.
            cursor.moveToPosition(position)
            stopsDatabaseGateway.getSingleFromCursor(cursor)
        }
        callback?.onStopSelected(stop)
    }

    private val callback: Callback?
        get() {
            return parentFragment as? Callback
        }

    interface Callback {
        fun onStopSelected(stop: Stop?)
    }

    companion object {
        /**
         * Bundle key shared by create and onCreate.
         */
        private const val ARG_DIRECTION = "StopTagFragment.DIRECTION"

        /**
         * Stores the direction in the arguments so onCreate can read it back, including when the
         * fragment is recreated.
         */
        fun create(direction: Direction) = StopTargetFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_DIRECTION, direction)
            }
        }
    }

}
