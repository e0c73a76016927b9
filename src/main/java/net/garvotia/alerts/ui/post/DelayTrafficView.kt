/*
 * Shows three chips for picking a delay level, laid out vertically, where only one chip can be
 * checked at a time. The init block inflates the layout and collects the chips into a shared list.
 * A tap checks only that chip and reports the matching delay tag. setTag checks a chip from code
 * and reports the tag too. Nothing is reported while callback is null.
 */
package net.garvotia.alerts.ui.post

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.chip.Chip
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert

class DelayTrafficView(context: Context, attrs: AttributeSet? = null) : LinearLayoutCompat(context, attrs) {

    interface Callback {
        fun onTagSelected(tag: Alert.Tag)
    }

    var callback: Callback? = null

    /**
     * Holds the three delay chips in minor, normal, heavy order for the checked-state loops.
     */
    private val chips = mutableListOf<Chip>()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_traffic_delay, this)
        val chipDelay = findViewById<Chip>(R.id.delay_minor)
        val chipDelayNormal = findViewById<Chip>(R.id.delay_normal)
        val chipDelayHeavy = findViewById<Chip>(R.id.delay_heavy)
        orientation = VERTICAL

        chips.add(chipDelay)
        chips.add(chipDelayNormal)
        chips.add(chipDelayHeavy)

        chips.forEach { chip ->
            chip.setOnClickListener {
                // Compares view ids so exactly the tapped chip ends up checked.
                chips.forEach { it.isChecked = it.id == chip.id }
                when (it.id) {
                    R.id.delay_minor -> {
                        callback?.onTagSelected(Alert.Tag.DELAY_MINOR)
                    }
                    R.id.delay_normal -> {
                        // The middle chip, delay_normal, maps to the plain DELAY tag rather than a
                        // separate normal value.
                        callback?.onTagSelected(Alert.Tag.DELAY)
                    }
                    R.id.delay_heavy -> {
                        callback?.onTagSelected(Alert.Tag.DELAY_HEAVY)
                    }
                }
            }
        }
    }

    fun setTag(tag: Alert.Tag?) {
        // Unchecks everything first, so an unmatched tag leaves the group empty.
        chips.forEach { it.isChecked = false }

        val checkedChipId = when (tag) {
            Alert.Tag.DELAY_MINOR -> R.id.delay_minor
            Alert.Tag.DELAY -> R.id.delay_normal
            Alert.Tag.DELAY_HEAVY -> R.id.delay_heavy
            else -> null
        }

        checkedChipId?.let { findViewById<Chip>(it).isChecked = true }
        // A null tag stops here without notifying. Any other tag is reported even when no chip
        // matched it.
        callback?.onTagSelected(tag ?: return)
    }
}
