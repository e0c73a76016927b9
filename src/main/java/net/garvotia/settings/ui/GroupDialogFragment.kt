/*
 * Shows a multi-choice dialog of groups so the caller can assign a list of Parcelable items to
 * them. Builder reads the groups from GroupsDatabaseGateway, splits them into parallel id and name
 * arrays, maps preselected ids to row positions and packs everything into the fragment's arguments
 * bundle. onCreateDialog unpacks that bundle and keeps a BooleanArray of checked rows that the
 * multi-choice listener updates in place. On the positive button it hands the items, ids and that
 * array to a Callback found on the target fragment or the host activity. Every array is read with
 * a non-null assertion, so the arguments must come from Builder.
 */
package net.garvotia.settings.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.widget.Button
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.settings.data.database.GroupsDatabaseGateway

class GroupDialogFragment<T : Parcelable> : AppCompatDialogFragment() {

    /**
     * Receives index-aligned arrays, so checkedItems[i] tells whether groupIds[i] was ticked when
     * the positive button was pressed.
     */
    interface Callback<T> {
        fun assignWithGroups(items: List<T>, groupIds: LongArray, checkedItems: BooleanArray)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = this.arguments!!
        val title: Int = arguments.getInt(EXTRA_TITLE)
        val positiveButtonText: Int = arguments.getInt(EXTRA_POSITIVE_TEXT)
        val negativeButtonText: Int = arguments.getInt(EXTRA_NEGATIVE_TEXT)
        val items: ArrayList<T> = arguments.getParcelableArrayList(EXTRA_ITEMS)!!
        val forceSelection: Boolean = arguments.getBoolean(EXTRA_FORCE_SELECTION)

        val groupIds: LongArray = arguments.getLongArray(EXTRA_GROUP_IDS)!!

        val groupNames: Array<CharSequence> = arguments.getCharSequenceArray(EXTRA_GROUP_NAMES)!!
        // Positions are boxed so contains() can test each row index; a -1 position matches no row
        // and leaves nothing checked.
        val checkedGroupIndex: Array<Int?> =
            arguments.getIntArray(EXTRA_GROUP_CHECKED_POSITIONS).toIntegerArray()

        // Row i starts checked when i is among the stored positions; e.g. positions [2, 0] over
        // three groups give [true, false, true].
        val checkedGroup = BooleanArray(groupIds.size) { checkedGroupIndex.contains(it) }

        // Assigned only after show() returns and only in force-selection mode, so until then the
        // listener leaves the button alone.
        var positiveButton: Button? = null

        // The dialog is shown here so its buttons exist when getButton is called below.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setPositiveButton(positiveButtonText) { dialog, which ->
                findCallback()?.assignWithGroups(items, groupIds, checkedGroup)
            }
            .setNegativeButton(negativeButtonText) { dialog, which -> }
            .setMultiChoiceItems(groupNames, checkedGroup) { dialog, which, isChecked ->
                checkedGroup[which] = isChecked

                // Grise le bouton ok si aucun groupe n'est coché
                val okButton = positiveButton
                // The button is enabled as soon as any row is checked and disabled again when the
                // last one is unchecked.
                if (forceSelection && okButton != null) {
                    val selected = checkedGroup.any { it }
                    okButton.isEnabled = selected
                }
            }
            .show()

        // The button starts disabled and only the multi-choice listener enables it again.
        if (forceSelection) {
            positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { isEnabled = false }
        }

        return dialog
    }

    @Suppress("UNCHECKED_CAST")
    private fun findCallback(): Callback<T>? {
        // The target fragment is tried before the activity, and the cast to Callback<T> is
        // unchecked at runtime. With neither implementing Callback, the positive button just
        // closes the dialog.
        val callback = if (targetFragment is Callback<*>) {
            targetFragment as Callback<T>
        } else if (activity is Callback<*>) {
            activity as Callback<T>
        } else {
            null
        }
        return callback
    }

    /**
     * Resource ids default to 0; a null checkedGroupIds means no row starts checked.
     */
    class Builder<T : Parcelable>(
        @StringRes var titleResId: Int = 0,
        @StringRes var positiveButtonResId: Int = 0,
        @StringRes var negativeButtonResId: Int = 0,
        var items: List<T>,
        var forceSelection: Boolean = false,
        var checkedGroupIds: List<Long>? = null,
    ) {
        /**
         * Returns null when there are no groups, so callers must handle that instead of showing
         * the dialog.
         */
        fun build(context: Context): GroupDialogFragment<T>? {
            val groups = GroupsDatabaseGateway().getGroups()
            if (groups.isEmpty()) {
                return null
            }

            val groupIds = LongArray(groups.size)
            // Fills groupIds as a side effect while building the names, keeping both arrays
            // aligned with groups by index.
            val groupNames = Array<CharSequence>(groups.size) { index: Int ->
                val group = groups[index]
                val (id, name) = group
                groupIds[index] = id
                name
            }

            val args = bundleOf(
                EXTRA_TITLE to titleResId,
                EXTRA_POSITIVE_TEXT to positiveButtonResId,
                EXTRA_NEGATIVE_TEXT to negativeButtonResId,
                EXTRA_FORCE_SELECTION to forceSelection,
                EXTRA_ITEMS to ArrayList(items),
                EXTRA_GROUP_IDS to groupIds,
                EXTRA_GROUP_NAMES to groupNames,
                EXTRA_GROUP_CHECKED_POSITIONS to getCheckedPositions(groupIds, checkedGroupIds),
                EXTRA_POSITIVE_TEXT to positiveButtonResId,
            )


            return GroupDialogFragment<T>().apply {
                arguments = args
            }
        }

        /**
         * Maps each preselected id to its row; e.g. ids [7, 3, 9] with checked ids [9] give [2],
         * and an id not among the groups gives -1.
         */
        private fun getCheckedPositions(
            groupIds: LongArray,
            checkedGroupIds: List<Long>?
        ) : IntArray {
            if (checkedGroupIds == null) return IntArray(0)
            return IntArray(checkedGroupIds.size) { index: Int ->
                val groupId = checkedGroupIds[index]
                findPosition(groupId, groupIds)
            }
        }

        /**
         * Linear scan that returns the first matching index.
         */
        private fun findPosition(groupId: Long, groupIds: LongArray): Int {
            for (i in groupIds.indices) {
                if (groupIds[i] == groupId) {
                    return i
                }
            }
            return -1
        }
    }

    companion object {
        /**
         * Throws on a null array; boxes each value so Array.contains can compare it with an Int
         * row index.
         */
        private fun IntArray?.toIntegerArray() : Array<Int?> {
            return Array(this!!.size) { this[it] }
        }

        private const val EXTRA_TITLE = "GroupDialogFragment.EXTRA_TITLE"
        private const val EXTRA_POSITIVE_TEXT = "GroupDialogFragment.EXTRA_POSITIVE_TEXT"
        private const val EXTRA_NEGATIVE_TEXT = "GroupDialogFragment.EXTRA_NEGATIVE_TEXT"
        private const val EXTRA_FORCE_SELECTION = "GroupDialogFragment.EXTRA_FORCE_SELECTION"
        private const val EXTRA_GROUP_IDS = "GroupDialogFragment.EXTRA_GROUP_IDS"
        private const val EXTRA_GROUP_NAMES = "GroupDialogFragment.EXTRA_GROUP_NAMES"
        private const val EXTRA_GROUP_CHECKED_POSITIONS =
            "GroupDialogFragment.EXTRA_GROUP_CHECKED_POSITIONS"
        private const val EXTRA_ITEMS = "GroupDialogFragment.EXTRA_ITEMS"
    }

}
