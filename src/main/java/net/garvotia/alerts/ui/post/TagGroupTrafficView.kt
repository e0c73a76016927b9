/*
 * A vertical group of six chips from R.layout.view_traffic_tag, each tied to one TagGroup, that
 * reports the chosen group to the optional callback. A click checks the tapped chip, unchecks the
 * others and then passes on the group for that chip's id. setTagGroup checks a chip from code and
 * sends the same callback. The two init blocks and the chips list run in the order they are
 * declared, so the layout is inflated before the second block looks up the chips.
 */
package net.garvotia.alerts.ui.post

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat
import com.google.android.material.chip.Chip
import net.garvotia.R

class TagGroupTrafficView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayoutCompat(context, attrs) {

    init {
        inflate(context, R.layout.view_traffic_tag, this)
        orientation = VERTICAL
    }

    private val chips = mutableListOf<Chip>()

    private val onClickListener = OnClickListener { v ->
        chips.forEach {
            // Keeps single selection by hand: each chip is checked only when its id equals the
            // clicked view's id.
            it.isChecked = it.id == v.id
        }
        callback?.onTagGroupSelected(
            when (v.id) {
                R.id.postTag_smooth -> TagGroup.SMOOTH
                R.id.postTag_delay -> TagGroup.DELAY
                R.id.postTag_reroute -> TagGroup.REROUTE
                R.id.postTag_incident -> TagGroup.OUTAGE
                R.id.postTag_crowd -> TagGroup.CROWD
                R.id.postTag_misc -> TagGroup.MISC
                else -> null
            } ?: return@OnClickListener
        )
    }

    var callback: Callback? = null

    init {
        chips.apply {
            add(findViewById(R.id.postTag_smooth))
            add(findViewById(R.id.postTag_delay))
            add(findViewById(R.id.postTag_reroute))
            add(findViewById(R.id.postTag_incident))
            add(findViewById(R.id.postTag_crowd))
            add(findViewById(R.id.postTag_misc))
        }

        chips.forEach {
            it.setOnClickListener(onClickListener)
        }
    }

    /**
     * A null group does nothing. Otherwise the matching chip is set to checked and the callback
     * fires, just as it would for a tap.
     */
    fun setTagGroup(tagGroup: TagGroup?) {
        if (tagGroup == null) return

        val chip = when (tagGroup) {
            TagGroup.SMOOTH -> R.id.postTag_smooth
            TagGroup.REROUTE -> R.id.postTag_reroute
            TagGroup.DELAY -> R.id.postTag_delay
            // OUTAGE pairs with the postTag_incident chip, which matches the mapping in the click
            // listener.
            TagGroup.OUTAGE -> R.id.postTag_incident
            TagGroup.CROWD -> R.id.postTag_crowd
            TagGroup.MISC -> R.id.postTag_misc
        }

        findViewById<Chip>(chip)?.isChecked = true
        callback?.onTagGroupSelected(tagGroup)
    }

    interface Callback {
        fun onTagGroupSelected(tagGroup: TagGroup)
    }

    enum class TagGroup {
        SMOOTH,
        DELAY,
        REROUTE,
        OUTAGE,
        CROWD,
        MISC
    }
}
