/*
 * Shows the stored groups in a list and lets the user add, rename, drag to reorder and delete
 * them. `onCreate` builds the adapter and drag helper once, and `onViewCreated` binds the views
 * and starts the first `load`. Each database call goes through `execute` with a success and an
 * error callback. After an insert, update or removal, the success callback reloads the list with
 * `keepList` true and schedules `SyncWorker`. A non-null `actionMode` means selection mode is
 * active; it changes what a tap does, and the adapter's checked set drives the contextual menu.
 */
package net.garvotia.settings.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.garvotia.R
import net.garvotia.bookmarks.system.SyncWorker
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.core.domain.KeyboardUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.ui.BaseActivity
import net.garvotia.core.ui.BaseFragment
import net.garvotia.core.ui.ErrorView
import net.garvotia.settings.data.database.GroupsDatabaseGateway
import net.garvotia.settings.data.model.Group
import net.garvotia.settings.ui.drag.OnDragListener
import net.garvotia.settings.ui.drag.SimpleItemTouchHelperCallback
import timber.log.Timber

class GroupsFragment : BaseFragment() {

    private lateinit var fab: FloatingActionButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: View
    private lateinit var errorView: ErrorView

    private lateinit var groupAdapter: GroupAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper
    private var actionMode: ActionMode? = null

    /**
     * Drag start is handed to `itemTouchHelper`, which `onCreate` assigns before any view exists.
     * Drag end writes the new positions through `saveOrder`.
     */
    private val onDragListener = object : OnDragListener {
        override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
            itemTouchHelper.startDrag(viewHolder)
        }

        override fun onStopDrag() {
            saveOrder()
        }
    }

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            (requireActivity() as BaseActivity).onEnterActionMode()
            val inflater = (requireActivity() as BaseActivity).menuInflater
            inflater.inflate(R.menu.fragment_groups_contextual, menu)
            // The add button is hidden while items are selected; `onDestroyActionMode` shows it
            // again.
            fab.hide()
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            actionMode = mode
            val menuEdit = menu.findItem(R.id.menuEdit)
            // Edit renames only `firstCheckedPosition`, so it is offered only when fewer than two
            // items are checked.
            menuEdit.isVisible = !groupAdapter.hasMultipleItemsChecked()
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.menuDelete) {
                deleteSelectedGroups()
            } else if (item.itemId == R.id.menuEdit) {
                editCheckedItem()
            }
            // Any action ends selection mode, and `onDestroyActionMode` then clears the selection.
            // `deleteSelectedGroups` and `editCheckedItem` have already read the checked positions
            // by this point, which is why they run first.
            mode.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            (requireActivity() as BaseActivity).onExitActionMode()
            groupAdapter.clearSelection()
            actionMode = null
            // The whole list is redrawn so that check marks of the cleared selection disappear.
            groupAdapter.notifyDataSetChanged()
            fab.show()
        }

    }

    private val onClickListener = object : ClickableViewHolder.OnClickListener {
        override fun onClick(view: View, position: Int) {
            // Outside selection mode a tap opens the rename dialog; inside it, the tap toggles the
            // item's check.
            if (actionMode == null) {
                editItem(position)
            } else {
                onItemSelected(position)
            }
        }

        override fun onLongClick(view: View, position: Int): Boolean {
            if (actionMode == null) {
                (requireActivity() as AppCompatActivity).startSupportActionMode(actionModeCallback)
            }
            // This runs whether or not a mode was just started, so the long-pressed item is
            // toggled as part of the selection.
            onItemSelected(position)
            return true
        }
    }

    private var groupsDatabaseGateway = GroupsDatabaseGateway()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps the adapter and `actionMode` across configuration changes, and
        // `onCreate` is not repeated for it.
        retainInstance = true

        groupAdapter = GroupAdapter(requireContext(), onDragListener, onClickListener)

        // If the starting intent carries this extra, the add dialog opens as soon as the fragment
        // is created.
        if (requireActivity().intent.hasExtra("GroupsActivity.EXTRA_WITH_ADD")) {
            requestNewGroup()
        }

        val cb = SimpleItemTouchHelperCallback(groupAdapter)
        itemTouchHelper = ItemTouchHelper(cb)

        FirebaseEvents.logContentView("GroupsView")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_groups, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(android.R.id.progress)
        errorView = view.findViewById(android.R.id.empty)
        recyclerView = view.findViewById(android.R.id.list)
        fab = view.findViewById(R.id.menuAdd)

        itemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = groupAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))

        fab.setOnClickListener { requestNewGroup() }

        // The list is hidden and the progress view shown until the first query returns.
        load(false)
    }

    /**
     * This behaves like `onClick`; of its parameters, only `position` is used.
     */
    fun onListItemClick(listView: ListView, itemView: View, position: Int, id: Long) {
        if (actionMode == null) {
            editItem(position)
        } else {
            onItemSelected(position)
        }
    }

    fun setListShown(shown: Boolean) {
        // Example: with `shown` true and 0 items, the list is visible, progress is gone and the
        // empty view is visible. With `shown` false, only progress is visible, whatever the count.
        recyclerView.visibility = if (shown) VISIBLE else INVISIBLE
        progressBar.visibility = if (shown) GONE else VISIBLE

        val adapter = recyclerView.adapter!!
        val emptyVisible = adapter.itemCount == 0 && shown
        errorView.visibility = if (emptyVisible) VISIBLE else GONE
    }

    private fun load(keepList: Boolean) {
        Timber.d("load")
        // With `keepList` true, as after every change, the current rows stay on screen while the
        // query runs, and the progress view is not shown.
        if (!keepList) {
            setListShown(false)
        }

        execute(
            { groupsDatabaseGateway.getGroups() },
            { groups ->
                groupAdapter.switchItems(groups)
                setListShown(true)
            },
            { cause -> Timber.e(cause, "load ${cause.message}") })
    }

    private fun requestNewGroup() {
        val newGroupDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ui_groups_add)
                .setView(R.layout.dialog_input)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    val name = (dialog as AlertDialog).findViewById<View>(android.R.id.input)!! as EditText
                    // The text is inserted as typed; no check is made for empty or duplicate
                    // names.
                    addGroup(name.text.toString())
                }
                .create()

        newGroupDialog.setOnShowListener { _ ->
            val inputName = newGroupDialog.findViewById<EditText>(android.R.id.input)!!
            KeyboardUtils.showKeyboard(inputName)
        }

        newGroupDialog.show()
    }

    private fun addGroup(groupName: String) {
        Timber.d("addGroup $groupName")

        // The new group goes at the end, for example after groups with orders 0–2 it gets order 3.
        val position = groupAdapter.itemCount
        val group = Group(name = groupName, order = position)

        execute(
            { groupsDatabaseGateway.insert(group) },
            {
                load(true)
                SyncWorker.schedule(requireContext())
            },
            { cause -> Timber.e(cause, "addGroup ${cause.message}") })
    }

    private fun updateGroup(group: Group) {
        Timber.d("updateGroup $group")

        execute(
            {
                // Pending order changes are written before the rename. `saveOrder` may also
                // reassign `order` on this same `group` object.
                saveOrder()
                groupsDatabaseGateway.update(group)
            },
            {
                load(true)
                SyncWorker.schedule(requireContext())
            },
            { cause -> Timber.e(cause, "updateGroup ${cause.message}") })
    }

    private fun getGroup(position: Int): Group {
        return groupAdapter.getItem(position)
    }

    private fun saveOrder() {
        Timber.d("saveOrder")

        // Only groups whose position changed are persisted
        val toSave = ArrayList<Group>()
        val count = groupAdapter.itemCount
        for (i in 0 until count) {
            val group = groupAdapter.getItem(i)
            // Example: if stored orders read 0, 2, 1 down the list, the rows at positions 1 and 2
            // get orders 1 and 2 and only those two are saved.
            if (i != group.order) {
                group.order = i
                toSave.add(group)
            }
        }
        // Sync is scheduled only when some order actually changed, but `update` is called even
        // with an empty list.
        if (toSave.isNotEmpty()) {
            SyncWorker.schedule(requireContext())
        }
        groupsDatabaseGateway.update(toSave)
    }

    fun onItemSelected(position: Int) {
        // This toggles whether the item at `position` is checked.
        groupAdapter.toggleItemCheck(position)

        actionMode?.also {
            // Unchecking the last item ends selection mode. Otherwise the menu is refreshed so
            // Edit's visibility follows the new count.
            if (!groupAdapter.hasItemChecked()) {
                it.finish()
            } else {
                it.invalidate()
            }
        }
    }

    private fun editCheckedItem() {
        val position = groupAdapter.firstCheckedPosition
        editItem(position)
    }

    private fun editItem(position: Int) {
        val group = getGroup(position)

        val editDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ui_rename)
                .setView(R.layout.dialog_input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    val name = (dialog as AlertDialog).findViewById<View>(android.R.id.input)!! as EditText
                    // The name is set on the adapter's own `Group` object before it is persisted.
                    group.name = name.text.toString()
                    updateGroup(group)
                }
                .create()

        editDialog.setOnShowListener { _ ->
            val inputName = editDialog.findViewById<EditText>(android.R.id.input)!!
            // The current name is prefilled and selected, so typing replaces it.
            inputName.setText(group.name)
            inputName.selectAll()
            KeyboardUtils.showKeyboard(inputName)
        }
        editDialog.show()
    }

    private fun deleteSelectedGroups() {
        val checkedPositions = groupAdapter.selectedPositions
        val groups = ArrayList<Group>()
        for (i in 0 until checkedPositions.size()) {
            // An entry can be present but false after an item was unchecked, so only entries whose
            // value is true are collected.
            val checked = checkedPositions.valueAt(i)
            val position = checkedPositions.keyAt(i)
            if (checked) {
                groups.add(getGroup(position))
            }
        }

        execute(
            { groupsDatabaseGateway.remove(groups) },
            {
                // After removal, sync is scheduled and the list is reloaded in place.
                SyncWorker.schedule(requireContext())
                load(true)
            },
            { e: Throwable -> Timber.e("deleteSelectedGroups ${e.message}") })
    }
}
