/*
 * Implements the function type by delegating to the fragment's bindBookmarks.
 */
package net.garvotia.bookmarks.ui

import net.garvotia.bookmarks.data.model.Bookmarks

class LoadBindBookmarksCallback(private val receiver: BookmarksFragment) :
    (Bookmarks) -> Unit by receiver::bindBookmarks
