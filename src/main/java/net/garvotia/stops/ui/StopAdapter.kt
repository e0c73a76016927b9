package net.garvotia.stops.ui

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.TextView
import net.garvotia.R
import net.garvotia.stops.data.database.StopsQueryTable

/**
 * Lists a direction's stops by name from a StopsQueryTable cursor; the row with id -1 stands for
 * every stop of the direction.
 */
class StopAdapter(context: Context, cursor: Cursor?) : CursorAdapter(context, cursor, 0) {

    /**
     * The root of simple_list_item_1 is a TextView, which bindView casts to.
     */
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View =
        LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)

    /**
     * The row with id -1 shows the "all stops" label instead of a name.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        (view as TextView).text = if (cursor.getLong(StopsQueryTable.COL_ID) == -1L) {
            context.getString(R.string.ui_stops_allStops)
        } else {
            cursor.getString(StopsQueryTable.COL_EQUIPMENT_NAME)
        }
    }
}
