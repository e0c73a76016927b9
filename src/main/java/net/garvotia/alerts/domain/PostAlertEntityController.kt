/*
 * Drives the tag chips on the alert posting screen: a hint, plus route, direction and stop chips
 * showing what the alert is about. Selections cascade: setting a route clears the direction, and
 * setting a direction clears the stop, so a stop survives only if set after its direction. Chip
 * taps and close-icon taps are forwarded to the OnTagClickListener, which is expected to call the
 * setters back. The chosen entities survive recreation through onSaveInstanceState and the Bundle
 * passed to the constructor.
 */
package net.garvotia.alerts.domain

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.google.android.material.chip.Chip
import net.garvotia.R
import net.garvotia.alerts.ui.post.TagLinearLayout
import net.garvotia.core.domain.FormatUtils
import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.data.model.Route
import net.garvotia.stops.data.model.Stop

class PostAlertEntityController(
    private val onTagClickListener: OnTagClickListener,
    root: View,
    savedInstanceState: Bundle?
) {

    /**
     * All four views must exist under root; the non-null properties fail during construction
     * otherwise.
     */
    private val hintView = root.findViewById<View>(R.id.tagHint)
    private val tagContainer = root.findViewById<TagLinearLayout>(R.id.tagContainer)
    private val routeView = root.findViewById<Chip>(R.id.tagRoute)
    private val directionView = root.findViewById<Chip>(R.id.tagDirection)
    private val stopView = root.findViewById<Chip>(R.id.tagStop)

    /**
     * Callbacks only report what the user tapped; the controller changes none of its own state on
     * a click.
     */
    interface OnTagClickListener {
        fun onRouteClick()
        fun onDirectionClick()
        fun onStopClick()
        fun onClearRoute()
        fun onClearDirection()
        fun onClearStop()
    }

    private var route: Route? = null
    private var direction: Direction? = null
    private var stop: Stop? = null

    init {
        val onClickListener: View.OnClickListener =
            View.OnClickListener { v ->
                when (v.id) {
                    // Tapping the hint behaves like tapping the route chip: both ask for a route.
                    R.id.tagRoute, R.id.tagHint -> onTagClickListener.onRouteClick()
                    R.id.tagDirection -> onTagClickListener.onDirectionClick()
                    R.id.tagStop -> onTagClickListener.onStopClick()
                }
            }
        hintView.setOnClickListener(onClickListener)
        routeView.setOnClickListener(onClickListener)
        directionView.setOnClickListener(onClickListener)
        stopView.setOnClickListener(onClickListener)

        val onCloseListener: View.OnClickListener =
            View.OnClickListener { v ->
                when (v.id) {
                    R.id.tagRoute -> onTagClickListener.onClearRoute()
                    R.id.tagDirection -> onTagClickListener.onClearDirection()
                    R.id.tagStop -> onTagClickListener.onClearStop()
                }
            }
        routeView.setOnCloseIconClickListener(onCloseListener)
        directionView.setOnCloseIconClickListener(onCloseListener)
        stopView.setOnCloseIconClickListener(onCloseListener)

        // The chips start hidden without animation, while the hint keeps its layout visibility
        // until a setter runs.
        routeView.visibility = View.GONE
        directionView.visibility = View.GONE
        stopView.visibility = View.GONE

        if (savedInstanceState != null) {
            // restore state
            val route = savedInstanceState.getParcelable<Route?>(EXTRA_ROUTE)
            val direction =
                savedInstanceState.getParcelable<Direction?>(EXTRA_DIRECTION)
            val stop = savedInstanceState.getParcelable<Stop?>(EXTRA_STOP)

            // Order matters: setRoute clears direction and stop, and setDirection clears stop.
            // Restoring in route, direction, stop order is what keeps all three.
            setRoute(route)
            setDirection(direction)
            setStop(stop)
        }
    }

    /**
     * Null entities are not written, so on restore their keys read back as null and those chips
     * stay hidden.
     */
    fun onSaveInstanceState(outState: Bundle) {
        route?.let {
            outState.putParcelable(EXTRA_ROUTE, it)
        }
        direction?.let {
            outState.putParcelable(EXTRA_DIRECTION, it)
        }
        stop?.let {
            outState.putParcelable(EXTRA_STOP, it)
        }
    }

    private fun hideTag(tagView: View) {
        // Only visible chips animate out. Hiding a chip that is already hidden does nothing, not
        // even a relayout.
        if (tagView.visibility == View.VISIBLE) {
            val animation: Animation =
                AnimationUtils.loadAnimation(tagView.context, R.anim.fragment_slide_out)
            tagView.startAnimation(animation)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    // The chip is removed from layout only when the slide-out ends, so it keeps
                    // its space while animating.
                    tagView.visibility = View.GONE
                    tagContainer.postRequestChildLayout()
                }
            })
        }
    }

    private fun showTag(tagView: View) {
        if (tagView.visibility != View.VISIBLE) {
            val animation: Animation =
                AnimationUtils.loadAnimation(tagView.context, R.anim.fragment_slide_in)
            tagView.startAnimation(animation)
            // Made visible at once so the slide-in is drawn.
            tagView.visibility = View.VISIBLE
        }
        // Relayout is requested even when the chip was already visible, for example after its text
        // changed.
        tagContainer.postRequestChildLayout()
    }


    fun setRoute(route: Route?) {
        this.route = route
        // Any route change, even to the same route, drops the direction and the stop.
        setDirection(null)
        if (route == null) {
            showTag(hintView)
            hideTag(routeView)
        } else {
            routeView.text = route.letter
            // frontColor and backColor are used as colour ints for the chip text and background.
            routeView.setTextColor(route.frontColor)
            routeView.setTypeface(routeView.typeface, Typeface.BOLD)
            routeView.chipBackgroundColor = ColorStateList.valueOf(route.backColor)
            // The hint disappears instantly when a route is chosen, but slides back in when the
            // route is cleared.
            hintView.visibility = View.GONE
            showTag(routeView)
        }
    }

    fun setDirection(direction: Direction?) {
        this.direction = direction
        setStop(null)
        if (direction == null) {
            hideTag(directionView)
        } else {
            // The direction name is shown through FormatUtils.formatDirection rather than as-is.
            directionView.text = FormatUtils.formatDirection(direction.name)
            showTag(directionView)
        }
    }

    fun setStop(stop: Stop?) {
        this.stop = stop
        if (stop == null) {
            hideTag(stopView)
        } else {
            stopView.text = stop.name
            showTag(stopView)
        }
    }

    companion object {
        /**
         * These keys name the saved-state entries; changing them makes bundles saved under the old
         * keys restore nothing.
         */
        private const val EXTRA_ROUTE = "PostTargetController.EXTRA_ROUTE"
        private const val EXTRA_DIRECTION = "PostTargetController.EXTRA_DIRECTION"
        private const val EXTRA_STOP = "PostTargetController.EXTRA_STOP"
    }

}
