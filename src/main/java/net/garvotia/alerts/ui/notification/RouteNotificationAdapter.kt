/*
 * Extends the cursor-backed route list with a checkbox on each row, keeping check state in a
 * sparse map keyed by cursor position. Checks change through the row click listener,
 * toggleCheckedItem, setCheckedRouteCodes or checkAll/uncheckAll. getCheckedRouteCodes turns
 * checked positions back into route codes by moving the cursor. setEnabled switches the list
 * between editable and read-only, and bindView applies both states to each row.
 */
package net.garvotia.alerts.ui.notification

import android.content.Context
import android.database.Cursor
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import net.garvotia.R
import net.garvotia.routes.data.database.RoutesTable
import net.garvotia.routes.ui.RouteAdapter
import timber.log.Timber

class RouteNotificationAdapter(
    context: Context,
    cursor: Cursor?
) : RouteAdapter(context, cursor) {

    private var checkEnabled = false
    /**
     * Positions missing from the map read as false, so rows start unchecked until
     * setCheckedRouteCodes or checkAll fills it.
     */
    private val checkedItems = SparseBooleanArray()
    private val onCheckClickListener = View.OnClickListener { v ->
        Timber.d("onCheckClick %s", v.tag)

        // The tag is the row position set in bindView. The click flips that entry without
        // notifyDataSetChanged, because the CheckBox has already toggled its own display.
        val position = v.tag ?: return@OnClickListener
        position as Int
        val isChecked = checkedItems.get(position)
        checkedItems.put(position, !isChecked)
        Timber.d("onCheckClick : %s %s %s", position, checkedItems.get(position), "")
    }

    fun getCheckedRouteCodes(): Set<String> {
        val checkedRouteCodes = HashSet<String>()
        for (i in 0 until checkedItems.size()) {
            if (checkedItems.valueAt(i)) {
                val key = checkedItems.keyAt(i)
                // Each lookup moves the shared cursor to the checked position.
                checkedRouteCodes.add(getRouteCodeAt(key))
            }
        }
        return checkedRouteCodes
    }

    fun setCheckedRouteCodes(routeCodes: Set<String>) {
        Timber.d("setCheckedRouteCodes %s", routeCodes)

        if (!cursor.moveToFirst()) {
            return
        }

        do {
            val routeCode = cursor.getString(RoutesTable.COL_ROUTE_CODE)
            // With codes {"A"} over rows A and B, position 0 becomes true and position 1 false,
            // overwriting earlier checks.
            checkedItems.put(cursor.position, routeCodes == null || routeCodes.contains(routeCode))
        } while (cursor.moveToNext())

        notifyDataSetChanged()
    }

    private fun getRouteCodeAt(i: Int): String {
        cursor.moveToPosition(i)
        return cursor.getString(RoutesTable.COL_ROUTE_CODE)
    }

    fun toggleCheckedItem(i: Int) {
        checkedItems.put(i, !checkedItems.get(i))
        notifyDataSetChanged()
    }

    fun setEnabled(enabled: Boolean) {
        checkEnabled = enabled
        notifyDataSetChanged()
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.list_item_route_notification, parent, false)
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val view = super.newView(context, cursor, parent)
        val itemCheck = view.findViewById<CheckBox>(R.id.itemCheck)
        view.setTag(R.id.itemCheck, itemCheck)
        return view
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        super.bindView(view, context, cursor)
        val position = cursor.position

        val itemCheck = view.getTag(R.id.itemCheck) as CheckBox
        itemCheck.setOnClickListener(onCheckClickListener)
        itemCheck.isChecked = checkedItems.get(position)
        // The position is stored after binding so the shared listener knows which row this
        // recycled checkbox now stands for.
        itemCheck.tag = position
        itemCheck.isEnabled = checkEnabled
        val itemRoute = view.getTag(R.id.itemRoute) as View
        // A checked row keeps its route label enabled even when editing is off.
        itemRoute.isEnabled = checkEnabled || itemCheck.isChecked
        view.isEnabled = checkEnabled
    }

    fun checkAll() {
        setAllCheck(true)
    }

    fun uncheckAll() {
        setAllCheck(false)
    }

    private fun setAllCheck(checked: Boolean) {
        if (!cursor.moveToFirst()) {
            return
        }

        do {
            checkedItems.put(cursor.position, checked)
        } while (cursor.moveToNext())

        notifyDataSetChanged()
    }
}
