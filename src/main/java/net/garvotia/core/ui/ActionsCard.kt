/*
 * Card of four action buttons for a stop or an equipment, each forwarding its click to
 * onActionClickListener. Visibility and enabled state can be set before the views exist: the
 * setters store the value, and bindView applies it to the found buttons. While the card is resumed
 * it binds to the trip tracker service without creating it. This lets the trip tracker click tell
 * whether a trip is ongoing from the binder's origin stop.
 */
package net.garvotia.core.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import com.google.android.material.button.MaterialButton
import net.garvotia.R
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.system.TripTrackerService

/**
 * Card holding the go there, start here, comment and trip tracker buttons of a stop or an
 * equipment; clicks are forwarded to onActionClickListener.
 */
class ActionsCard(context: Context) : Card(context, layoutId = R.layout.card_actions) {

    /**
     * Null until bindView runs. The setters use ?., so calls made before binding only store the
     * state.
     */
    private var goThereButton: MaterialButton? = null
    private var startHereButton: MaterialButton? = null
    private var commentButton: MaterialButton? = null
    private var tripTrackerButton: MaterialButton? = null

    private var stop: Stop? = null
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onPause; null means no
     * running service is bound.
     */
    private var serviceBinder: TripTrackerService.TrackerServiceBinder? = null

    var onActionClickListener: OnActionClickListener? = null

    /**
     * The setter also updates the button once it is bound.
     */
    var isActionCommentVisible: Boolean = true
        set(value) {
            field = value
            commentButton?.visibility = if (value) View.VISIBLE else View.GONE
        }

    private var commentEnabled = true
    private var actionTripTrackerVisible = false

    /**
     * Bound without starting the service: the binder is only there while a trip is tracked or
     * the service otherwise runs.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            serviceBinder = service as? TripTrackerService.TrackerServiceBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceBinder = null
        }
    }

    override fun bindView(context: Context, parent: View, contentView: ViewGroup) {
        goThereButton = contentView.findViewById<MaterialButton>(R.id.actionGoThere).apply {
            setOnClickListener { onActionClickListener?.onGoThere() }
        }
        startHereButton = contentView.findViewById<MaterialButton>(R.id.actionStartHere).apply {
            setOnClickListener { onActionClickListener?.onStartHere() }
        }
        commentButton = contentView.findViewById<MaterialButton>(R.id.actionComment).apply {
            setOnClickListener { onActionClickListener?.onComment() }
        }
        tripTrackerButton = contentView.findViewById<MaterialButton>(R.id.actionTripTracker).apply {
            // ongoing is true only when a bound service reports an origin stop; with no bound
            // service it is false.
            setOnClickListener { onActionClickListener?.startTripTrack(serviceBinder?.originStop != null) }
        }
        // Assigning the property to itself runs its setter, which applies the stored value to the
        // newly found button. The next two calls do the same for the enabled and trip tracker
        // states.
        isActionCommentVisible = isActionCommentVisible
        setCommentEnabled(commentEnabled)
        setActionTripTrackerVisible(actionTripTrackerVisible)

        showContent()
    }

    /**
     * primaryColor and highlightColor are read after super.setTintColor. listOfNotNull skips
     * buttons that aren't bound yet.
     */
    override fun setTintColor(color: Int) {
        super.setTintColor(color)

        listOfNotNull(goThereButton, startHereButton, commentButton, tripTrackerButton).forEach { button ->
            button.setTextColor(primaryColor)
            button.setRippleColor(ColorStateList.valueOf(highlightColor))
            button.setIconTint(ColorStateList.valueOf(primaryColor))
        }
    }

    fun setStop(stop: Stop) {
        this.stop = stop
    }

    fun setCommentEnabled(enabled: Boolean) {
        commentEnabled = enabled
        commentButton?.isEnabled = enabled
    }

    fun setActionTripTrackerVisible(visible: Boolean) {
        actionTripTrackerVisible = visible
        tripTrackerButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Flags 0 means no BIND_AUTO_CREATE: the connection gets a binder only while the service
        // is running.
        context.bindService(Intent(context, TripTrackerService::class.java), serviceConnection, 0)
    }

    override fun onPause() {
        context.unbindService(serviceConnection)
        // Cleared here too, because unbinding doesn't trigger onServiceDisconnected.
        serviceBinder = null
        super.onPause()
    }

    /**
     * startTripTrack receives ongoing from the trip tracker button's click handler.
     */
    interface OnActionClickListener {
        fun onGoThere()
        fun onStartHere()
        fun onComment()
        fun startTripTrack(ongoing: Boolean)
    }
}
