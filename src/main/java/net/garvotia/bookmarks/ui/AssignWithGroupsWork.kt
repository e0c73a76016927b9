/*
 * Applies checkbox states to every item: each group id is assigned or unassigned according to the
 * flag at the same index.
 */
package net.garvotia.bookmarks.ui

import net.garvotia.bookmarks.data.model.Bookmarkable

internal class AssignWithGroupsWork(
    private val items: List<Bookmarkable>,
    private val groupIds: LongArray,
    private val selectState: BooleanArray,
    private val fragment: BookmarksFragment
) {
    fun run() {
        // Two items and three ids make six repository calls; selectState must be at least as long
        // as groupIds.
        items.forEach { bookmarkable ->
            groupIds.forEachIndexed { index, groupId ->
                if (selectState[index]) {
                    fragment.bookmarksRepository.assignGroup(
                        fragment.requireContext(),
                        bookmarkable,
                        groupId
                    )
                } else {
                    fragment.bookmarksRepository.unassignGroup(
                        fragment.requireContext(),
                        bookmarkable,
                        groupId
                    )
                }
            }
        }
    }
}
