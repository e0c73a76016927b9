/*
 * Keeps the user's list of saved places: it loads place-type equipments from the database into an
 * adapter, adds places picked in a search screen, renames them in a dialog and deletes those
 * checked in a contextual action mode. Reads run through execute and fill the adapter in their
 * callbacks. Renames and deletions change the adapter first and then write to the database in the
 * background. A sync is scheduled after each successful insert, update or removal. Bookmarking a
 * row may open a group dialog, whose choice comes back through assignWithGroups.
 */
package net.garvotia.settings.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Collections

import net.garvotia.R
import net.garvotia.bookmarks.data.BookmarksRepository
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.bookmarks.system.SyncWorker
import net.garvotia.core.domain.CrashlyticsUtils
import net.garvotia.core.domain.KeyboardUtils
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.launchAndForget
import net.garvotia.core.domain.normalize
import net.garvotia.core.ui.BaseActivity
import net.garvotia.core.ui.ListFragment
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.data.model.Equipment.Type
import net.garvotia.equipments.ui.EquipmentPlaceArrayAdapter
import net.garvotia.search.data.model.Place
import net.garvotia.search.ui.PlaceFinderActivity

import timber.log.Timber

class PlacesManagerFragment : ListFragment(), GroupDialogFragment.Callback<Equipment> {

    private lateinit var adapter: EquipmentPlaceArrayAdapter
    private lateinit var fab: FloatingActionButton
    /**
     * Set in onPrepareActionMode and cleared in onDestroyActionMode, so it is non-null only while
     * the contextual mode is active; onListItemClick uses it to choose between renaming and
     * selecting.
     */
    private var actionMode: ActionMode? = null

    internal val bookmarksRepository = BookmarksRepository()
    private val equipmentsDatabaseGateway = EquipmentsDatabaseGateway()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps the filled adapter across configuration changes, so
        // onViewCreated can find it non-empty and skip reloading.
        retainInstance = true

        val context = requireContext()
        // The adapter starts empty and is filled by load; when toggleBookmark returns true the
        // group dialog is offered for that equipment.
        adapter = EquipmentPlaceArrayAdapter(context, ArrayList(), object : EquipmentPlaceArrayAdapter.Callback {
            override fun onBookmarkToggleClick(equipment: Equipment) {
                val result = bookmarksRepository.toggleBookmark(requireContext(), equipment)
                if (result) {
                    askForGroup(equipment)
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        listView.apply {
            // With this mode, checking a row starts the contextual action mode handled by
            // multiChoiceModeListener.
            choiceMode = ListView.CHOICE_MODE_MULTIPLE_MODAL
            setMultiChoiceModeListener(multiChoiceModeListener)
            onItemLongClickListener = itemLongClickListener
        }
        setEmptyText(getText(R.string.ui_addresses_empty))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_places_manager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.d("onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        fab = view.findViewById(R.id.menuAdd)
        fab.setOnClickListener { findPlace() }

        listAdapter = adapter
        // An empty adapter hides the list and triggers a load; a retained, filled adapter is shown
        // at once. An empty place list is therefore reloaded on every view creation.
        if (adapter.isEmpty) {
            setListShownNoAnimation(false)
            load()
        } else {
            setListShownNoAnimation(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // getPlace may yield null, in which case nothing is added.
            PlaceFinderActivity.getPlace(data)?.run { addPlace(this) }
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // Outside the action mode a click opens the rename dialog; inside it the click only
        // updates the selection state.
        if (actionMode == null) {
            editItem(position)
        } else {
            onItemSelected()
        }
    }

    private fun findPlace() {
        val context = requireContext()
        startActivityForResult(PlaceFinderActivity.create(context, showStops = false), REQUEST_SEARCH_EQUIPMENT)
    }

    private fun addPlace(place: Place) {
        Timber.d("addPlace $place")
        execute({
            // A new id of -1 is treated as failure; throwing here sends control to onError, so
            // nothing is inserted. On success the whole list is reloaded.
            val newId = equipmentsDatabaseGateway.getNewId(Type.TYPE_PLACE)
            if (newId == -1L) throw IllegalStateException()

            val equipment = place.toEquipment(newId)
            equipmentsDatabaseGateway.insert(equipment)

        }, onSuccess = {
            load()
            SyncWorker.schedule(requireContext())

        }, onError = { error ->
            Timber.e(error, "addPlace ${error.message}")
            CrashlyticsUtils.logException(error)
        })
    }

    private fun load() {
        Timber.d("load")
        // The place list and the bookmarks are fetched by two independent calls, so setBookmarks
        // may run before or after the adapter is refilled.
        execute({ equipmentsDatabaseGateway.getEquipments(Type.TYPE_PLACE) }, { equipments ->
            adapter.clear()
            adapter.addAll(equipments)
            setListShown(true)
        }, { error ->
            Timber.e(error, "load ${error.message}")
            CrashlyticsUtils.logException(error)
        })

        // Only bookmarks of place type are passed on, matching the rows this list shows.
        execute({ bookmarksRepository.getEquipmentBookmarks().filter { it.type == Type.TYPE_PLACE } }, { equipments ->
            adapter.setBookmarks(equipments)
        }, { error ->
            Timber.e(error, "load ${error.message}")
            CrashlyticsUtils.logException(error)
        })
    }

    private fun onItemSelected() {
        // Ends the mode once the last row is unchecked; otherwise invalidate makes
        // onPrepareActionMode recheck whether the edit item should be visible.
        if (!hasItemChecked()) {
            actionMode?.finish()
        } else {
            actionMode?.invalidate()
        }
    }

    private fun editCheckedItem() {
        // Reached only from the edit menu item, which is visible only when a single row is
        // checked.
        val position = firstCheckedPosition
        editItem(position)
    }

    private fun editItem(position: Int) {
        val equipment = getEquipment(position)
        val editDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.ui_rename)
                .setView(R.layout.dialog_input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    val editText = (dialog as AlertDialog).findViewById<EditText>(android.R.id.input)!!
                    val text = editText.text
                    // An empty entry resets the name to the address; places added by toEquipment
                    // always carry a non-null address.
                    val value = if (TextUtils.isEmpty(text)) equipment.address!! else text.toString()
                    equipment.name = value
                    // The normalized name is kept in step with the displayed name on every rename.
                    equipment.normalizedName = value.normalize()
                    updateItem(equipment)
                }
                .create()
        // The input view exists only once the dialog is shown, so it is filled with the current
        // name here.
        editDialog.setOnShowListener {
            val editText = editDialog.findViewById<EditText>(android.R.id.input) as EditText
            editText.setText(equipment.name)
            editText.selectAll()
            KeyboardUtils.showKeyboard(editText)
        }

        editDialog.show()
    }

    private fun updateItem(equipment: Equipment) {
        Timber.d("updateItem $equipment")
        // The equipment was changed in place, so the list shows the new name before the background
        // update runs.
        adapter.notifyDataSetChanged()
        launchAndForget {
            try {
                equipmentsDatabaseGateway.update(equipment)
                SyncWorker.schedule(requireContext())
            } catch (error: Throwable) {
                Timber.e(error, "updateItem  ${error.message}")
                CrashlyticsUtils.logException(error)
            }
        }
    }

    private fun deleteSelectedItems() {
        Timber.d("deleteSelectedItems")
        val equipments = ArrayList<Equipment>()
        // The sparse array can hold false entries for rows that were unchecked, so only true
        // values are collected.
        val positions = listView.checkedItemPositions
        for (i in 0 until positions.size()) {
            val isChecked = positions.valueAt(i)
            val key = positions.keyAt(i)

            if (isChecked) {
                equipments.add(getEquipment(key))
            }
        }

        // Equipments are collected first and removed afterwards because each removal shifts later
        // positions.
        for (equipment in equipments) {
            adapter.remove(equipment)
        }
        adapter.notifyDataSetChanged()

        // The adapter change is not undone if the database removal throws; the error is only
        // logged.
        launchAndForget {
            try {
                equipmentsDatabaseGateway.remove(equipments)
                SyncWorker.schedule(requireContext())
            } catch (error: Throwable) {
                Timber.e(error, "deleteSelectedItems  ${error.message}")
                CrashlyticsUtils.logException(error)
            }
        }
    }

    private fun askForGroup(equipment: Equipment) {
        execute({
            // The dialog is built inside execute; the success callback handles a null result with
            // safe calls.
            GroupDialogFragment.Builder(R.string.ui_groups_assign_title,
                    R.string.ui_groups_assign_positive,
                    R.string.ui_groups_assign_negative,
                    Collections.singletonList(equipment))
                    .build(requireContext())

        }, {
            // The target fragment lets the dialog report the chosen groups back to
            // assignWithGroups.
            it?.setTargetFragment(this, 0)
            it?.show(requireActivity().supportFragmentManager, "GroupDialogFragment")

        }, { error ->
            Timber.e("askForGroup ${error.message}")
            CrashlyticsUtils.logException(error)
        })
    }

    override fun assignWithGroups(items: List<Equipment>, groupIds: LongArray, selectState: BooleanArray) {
        Timber.d("assignWithGroups $items ${groupIds.contentToString()} ${selectState.contentToString()}")
        // groupIds and selectState are parallel arrays: with groupIds [4, 7] and selectState
        // [false, true], each item is assigned only to group 7.
        execute({
            items.forEach { equipment ->
                groupIds.indices.forEach {
                    if (selectState[it])
                        bookmarksRepository.assignGroup(requireContext(), equipment, groupIds[it])
                }
            }
        }, {
        })
    }

    /**
     * The cast relies on the adapter holding only Equipment rows, as load and addPlace supply.
     */
    private fun getEquipment(position: Int) = adapter.getItem(position) as Equipment

    // The address falls back to the place name when the place has none.
    private fun Place.toEquipment(id: Long): Equipment {
        // A place without a name cannot be converted; name!! throws.
        return Equipment(id, Type.TYPE_PLACE, name!!, latitude, longitude,
                normalizedName = name!!.normalize(),
                address = if (TextUtils.isEmpty(address)) name else address)
    }

    private val itemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
        listView.setItemChecked(position, !listView.isItemChecked(position))
        onItemSelected()
        true
    }

    private val multiChoiceModeListener = object : AbsListView.MultiChoiceModeListener {
        override fun onItemCheckedStateChanged(mode: ActionMode, position: Int, id: Long, checked: Boolean) {
            // Re-runs onPrepareActionMode so the edit item follows the number of checked rows.
            mode.invalidate()
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            (requireActivity() as BaseActivity).run {
                onEnterActionMode()
                menuInflater.inflate(R.menu.fragment_places_contextual, menu)
            }

            // The add button is hidden for the whole mode and shown again in onDestroyActionMode.
            fab.hide()
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The mode is recorded here, on each preparation, so onListItemClick and
            // onItemSelected can reach it.
            this@PlacesManagerFragment.actionMode = mode

            // Editing applies to one place only, so the item is hidden when two or more rows are
            // checked.
            menu.findItem(R.id.menuEdit).isVisible = !hasMultipleItemsChecked()
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.menuDelete -> deleteSelectedItems()
                R.id.menuEdit -> editCheckedItem()
            }

            // Any action ends the mode, which clears the selection through onDestroyActionMode.
            mode.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            (requireActivity() as BaseActivity).onExitActionMode()
            // Checks are cleared so the next mode starts with nothing selected, and the null mode
            // returns row clicks to renaming.
            uncheckAll()
            listView.clearChoices()
            this@PlacesManagerFragment.actionMode = null
            fab.show()
        }
    }

    companion object {
        /**
         * Identifies the place search result in onActivityResult, which checks only the result
         * code.
         */
        private const val REQUEST_SEARCH_EQUIPMENT = 1
    }

}
