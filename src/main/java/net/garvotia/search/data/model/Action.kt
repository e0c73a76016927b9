/*
 * Wraps a string-resource title as a place result item keyed by its own id.
 */
package net.garvotia.search.data.model

import androidx.annotation.StringRes

class Action(val id: Long, @StringRes val title: Int) : PlaceResultItem {
    override val placeResultId = id
}
