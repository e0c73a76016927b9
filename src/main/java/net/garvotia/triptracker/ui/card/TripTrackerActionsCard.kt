/*
 * A card with three action buttons (stop tracking, share, comment) that adapts its look to the
 * card's tint. bindView looks up the buttons and sends each click to the listener's matching
 * method. It also treats the content view as the button group and then shows the content.
 * setTintColor takes the colours from the base Card and applies them to the group divider and to
 * each bound button.
 */
package net.garvotia.triptracker.ui.card

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import com.google.android.material.button.MaterialButton
import net.garvotia.R
import net.garvotia.core.ui.Card
import net.garvotia.core.ui.MaterialButtonGroup

class TripTrackerActionsCard(
    context: Context,
) : Card(context, layoutId = R.layout.card_trip_actions) {

    /**
     * These stay null until bindView runs, so a setTintColor before binding only touches the
     * divider.
     */
    private var tripTrackerButton: MaterialButton? = null
    private var shareButton: MaterialButton? = null
    private var commentButton: MaterialButton? = null
    private var buttonGroupView: MaterialButtonGroup? = null

    /**
     * Read at click time, so a listener set after bindView still gets clicks; while null, clicks
     * do nothing.
     */
    var onActionClickListener: OnActionClickListener? = null

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        tripTrackerButton = contentView.findViewById<MaterialButton>(R.id.actionTripTracker).apply {
            setOnClickListener { onActionClickListener?.onStopTripTrack() }
        }
        shareButton = contentView.findViewById<MaterialButton>(R.id.actionShare).apply {
            setOnClickListener { onActionClickListener?.onShare() }
        }
        commentButton = contentView.findViewById<MaterialButton>(R.id.actionComment).apply {
            setOnClickListener { onActionClickListener?.onComment() }
        }
        // The layout's root must be a MaterialButtonGroup, or this cast throws ClassCastException.
        buttonGroupView = contentView as MaterialButtonGroup

        showContent()
    }

    override fun setTintColor(color: Int) {
        super.setTintColor(color)

        // Only the icon tint uses this list; the text colour is set from primaryColor directly.
        val textColor = ColorStateList.valueOf(primaryColor)
        val rippleColor = ColorStateList.valueOf(highlightColor)

        (buttonGroupView?.dividerDrawable?.mutate() as? GradientDrawable)?.setColor(surfaceContainerColor)

        // listOfNotNull drops any button not yet bound.
        listOfNotNull(tripTrackerButton, shareButton, commentButton).forEach { button ->
            button.setBackgroundColor(surfaceColor)
            button.setTextColor(primaryColor)
            button.setRippleColor(rippleColor)
            button.setIconTint(textColor)
        }
    }

    /**
     * Widens hideCard to public so other classes can call it; the behaviour is unchanged.
     */
    public override fun hideCard() {
        super.hideCard()
    }

    interface OnActionClickListener {
        fun onStopTripTrack()
        fun onShare()
        fun onComment()
    }
}
