/*
 * A Chip whose checked state never changes on click, because toggle does nothing.
 */
package net.garvotia.itineraries.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.chip.Chip

class SuggestionChip @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Chip(context, attrs) {

    // Disable toggle action on click
    override fun toggle() {}

}
