/*
 * Shows each row of a directions cursor as text in a list or spinner. List rows come from
 * CursorAdapter calling newView and bindView, while getDropDownView inflates its own layout and
 * moves the cursor itself. Both paths end in the private bindView, which shows a bold
 * all-directions label or the formatted name, depending on the row id.
 */
package net.garvotia.directions.ui

import android.content.Context
import android.database.Cursor
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.TextView

import net.garvotia.R
import net.garvotia.core.domain.FormatUtils
import net.garvotia.directions.data.database.DirectionsView

/**
 * The false flag turns off automatic requery, so new data arrives only through a swapped cursor.
 */
open class DirectionAdapter(context: Context, cursor: Cursor?) :
        CursorAdapter(context, cursor, false) {

    protected val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.list_item_direction, parent, false)
    }

    override fun getDropDownView(position: Int, view: View?, parent: ViewGroup): View {
        var workingView = view
        if (workingView == null) {
            workingView = layoutInflater.inflate(R.layout.list_item_direction_drop_down, parent, false)
        }
        val cursor = getCursor()
        // This override never calls the superclass version, so it must position the cursor before
        // binding.
        cursor.moveToPosition(position)
        bindView(workingView, cursor)
        return workingView
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        bindView(view, cursor)
    }

    private fun bindView(view: View, cursor: Cursor) {
        val id = cursor.getLong(DirectionsView.COL_ID)
        val name = cursor.getString(DirectionsView.COL_DIRECTION_NAME)

        // Both row layouts must have a TextView as their root, or this cast throws.
        val textView = view as TextView
        if (id == ALL_DIRECTIONS_ROW_ID) {
            textView.setText(R.string.ui_tag_allDirections)
            // Both branches set the typeface because a recycled view keeps the previous row's bold
            // or normal style.
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD)
        } else {
            textView.setText(FormatUtils.formatDirection(name))
            textView.setTypeface(textView.getTypeface(), Typeface.NORMAL)
        }
    }

    companion object {
        const val ALL_DIRECTIONS_ROW_ID = -1L
    }
}
