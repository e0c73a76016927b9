/*
 * Reuses the parent's binding and drop-down handling, but inflates a single-line layout for the
 * main list rows.
 */
package net.garvotia.directions.ui

import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup

import net.garvotia.R

class SmallDirectionAdapter(context: Context, cursor: Cursor?) : DirectionAdapter(context, cursor) {

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.list_item_single_line, parent, false)
    }
}
