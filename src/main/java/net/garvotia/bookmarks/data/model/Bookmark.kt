/*
 * Holds the Position enum, whose only value is TOP.
 */
package net.garvotia.bookmarks.data.model

class Bookmark {
    enum class Position {
        TOP
    }
}
