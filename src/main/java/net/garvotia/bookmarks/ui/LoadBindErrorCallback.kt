/*
 * Implements the error callback by delegating to the fragment's bindError.
 */
package net.garvotia.bookmarks.ui

class LoadBindErrorCallback(private val receiver: BookmarksFragment) :
    (Throwable) -> Unit by receiver::bindError
