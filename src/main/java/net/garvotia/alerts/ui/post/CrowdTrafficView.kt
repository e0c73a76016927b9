/*
 * Shows three chips for picking a crowd level, laid out vertically, where only one chip can be
 * checked at a time. The init block fills the chips list, and both the click listeners and setTag
 * use that list. A tap checks the tapped chip and reports its crowd tag. setTag checks a chip from
 * code and also reports the tag. Neither path reports anything while callback is null.
 */
package net.garvotia.alerts.ui.post

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.chip.Chip
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert

class CrowdTrafficView(context: Context, attrs: AttributeSet? = null) : LinearLayoutCompat(context, attrs) {

    interface Callback {
        fun onTagSelected(tag: Alert.Tag)
    }

    var callback: Callback? = null

    /**
     * Holds the three crowd chips in low, minor, heavy order; every checked-state change loops
     * over this list.
     */
    private val chips = mutableListOf<Chip>()

    init {
        inflate(context, R.layout.view_traffic_crowd, this)
        val crowdLow = findViewById<Chip>(R.id.crowd_low)
        val crowdMinor = findViewById<Chip>(R.id.crowd_minor)
        val crowdHeavy = findViewById<Chip>(R.id.crowd_heavy)
        orientation = VERTICAL

        chips.add(crowdLow)
        chips.add(crowdMinor)
        chips.add(crowdHeavy)

        chips.forEach { chip ->
            chip.setOnClickListener {
                // Checks only the chip whose view id matches the tapped one and unchecks the other
                // two.
                chips.forEach { it.isChecked = it.id == chip.id }
                when (it.id) {
                    R.id.crowd_low -> {
                        callback?.onTagSelected(Alert.Tag.CROWD_LOW)
                    }
                    R.id.crowd_minor -> {
                        callback?.onTagSelected(Alert.Tag.CROWD_MINOR)
                    }
                    R.id.crowd_heavy -> {
                        callback?.onTagSelected(Alert.Tag.CROWD_HEAVY)
                    }
                }
            }
        }
    }

    fun setTag(tag: Alert.Tag?) {
        // Clears all chips first, so a tag with no matching chip leaves none checked.
        chips.forEach { it.isChecked = false }

        val checkedChipId = when (tag) {
            Alert.Tag.CROWD_LOW -> R.id.crowd_low
            Alert.Tag.CROWD_MINOR -> R.id.crowd_minor
            Alert.Tag.CROWD_HEAVY -> R.id.crowd_heavy
            else -> null
        }

        checkedChipId?.let { findViewById<Chip>(it).isChecked = true }
        // A null tag returns without notifying. A non-crowd tag checks nothing but is still
        // reported.
        callback?.onTagSelected(tag ?: return)
    }
}
