/*
 * Lets the rider report how crowded the tracked trip is, using a toggle group of three crowd
 * buttons. Each check change maps the checked button to an Alert.Tag, or to null when none is
 * checked, and sends it to TripTrackerService through startService. setTag does the reverse
 * mapping to show an existing tag, and setTintColor styles the buttons by checked state.
 * radioGroup is lateinit, so setTag and setTintColor must not run before bindView.
 */
package net.garvotia.triptracker.ui.card

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.ui.Card
import net.garvotia.triptracker.system.TripTrackerService

class TripCrowdCard(context: Context) : Card(context, R.string.ui_traffic_tag_crowd_title, R.layout.card_trip_crowd) {

    private lateinit var radioGroup: MaterialButtonToggleGroup

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        this.radioGroup = contentView as MaterialButtonToggleGroup
        // The callback arguments are ignored and the group's current checked id is read, so
        // unchecking the last button sends a null tag.
        this.radioGroup.addOnButtonCheckedListener { _, _, _ ->
            val checkedId = radioGroup.checkedButtonId
            val crowdTag = if (checkedId != View.NO_ID) {
                // A checked id other than the three crowd buttons throws IllegalStateException.
                when (checkedId) {
                    R.id.tripTracker_crowd_heavy -> Alert.Tag.CROWD_HEAVY
                    R.id.tripTracker_crowd_low -> Alert.Tag.CROWD_LOW
                    R.id.tripTracker_crowd_minor -> Alert.Tag.CROWD_MINOR
                    else -> throw IllegalStateException()
                }
            } else {
                null
            }
            context.startService(TripTrackerService.setTag(context, crowdTag))
        }
        showContent()
    }

    override fun setTintColor(tintColor: Int) {
        super.setTintColor(tintColor)

        // The unchecked state comes first and the checked state second; the two color arrays below
        // follow the same index order.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )
        val backgroundColors = intArrayOf(surfaceColor, secondaryContainerColor)
        val foregroundColors = intArrayOf(onSurfaceColor, primaryColor)

        val stroke = ColorStateList.valueOf(surfaceContainerColor)
        val ripple = ColorStateList.valueOf(highlightColor)
        val background = ColorStateList(states, backgroundColors)
        val foreground = ColorStateList(states, foregroundColors)

        // Every child is cast to MaterialButton, so a child of any other type would throw
        // ClassCastException.
        radioGroup.children.forEach { button ->
            button as MaterialButton
            button.strokeColor = stroke
            button.rippleColor = ripple
            button.backgroundTintList = background
            button.setTextColor(foreground)
            button.iconTint = foreground
        }
    }

    /**
     * Only widens visibility to public, so owners of the card can hide it.
     */
    public override fun hideCard() {
        super.hideCard()
    }

    fun setTag(crowdTag: Alert.Tag?) {
        val checkedId = when (crowdTag) {
            Alert.Tag.CROWD_HEAVY -> R.id.tripTracker_crowd_heavy
            Alert.Tag.CROWD_LOW -> R.id.tripTracker_crowd_low
            Alert.Tag.CROWD_MINOR -> R.id.tripTracker_crowd_minor
            else -> View.NO_ID
        }
        // Checking or clearing here changes the group's checked state, so the listener set in
        // bindView can send the tag to the service again.
        if (checkedId == View.NO_ID) radioGroup.clearChecked() else radioGroup.check(checkedId)
    }
}
