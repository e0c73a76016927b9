/*
 * Builds a group dialog for the selected bookmarkables, passing their current group ids and the
 * assign title and button strings.
 */
package net.garvotia.bookmarks.ui

import net.garvotia.R
import net.garvotia.bookmarks.data.model.Bookmarkable
import net.garvotia.settings.ui.GroupDialogFragment

internal class AssignGroupsDialog(
    private val selectedItems: List<Bookmarkable>,
    private val selectedItemsGroupIds: List<Long>,
    private val fragment: BookmarksFragment
) {
    /**
     * Each call creates a new dialog; the fragment must be attached, because requireContext throws
     * otherwise.
     */
    operator fun invoke(): GroupDialogFragment<Bookmarkable>? {
        return GroupDialogFragment.Builder<Bookmarkable>(
            R.string.ui_groups_assign_title,
            R.string.ui_groups_assign_positive,
            R.string.ui_groups_assign_negative,
            selectedItems,
            false,
            selectedItemsGroupIds
        ).build(fragment.requireContext())
    }
}
