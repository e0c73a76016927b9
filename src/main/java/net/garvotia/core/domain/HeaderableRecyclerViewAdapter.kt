/*
 * Lets an adapter report which positions hold header rows instead of ordinary items.
 */
package net.garvotia.core.domain

interface HeaderableRecyclerViewAdapter {
    fun isHeader(position: Int): Boolean
}
