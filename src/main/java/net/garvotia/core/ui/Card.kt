/*
 * Base class for a card widget built in two layers: getView inflates the shared card_base frame,
 * inserts the subclass layout into its card_content area, wires the title, progress, error, snack,
 * previous/now/next actions and the "more" button, then calls the subclass's bindView. An optional
 * colour palette, set only by setTintColor, recolours these views whether it arrives before or
 * after getView. The show* helpers switch visibility between the progress indicator, content,
 * error views and actions group. Most helpers dereference the views with !!, so they need getView
 * to have run first. The coroutine scope follows the lifecycle owner of the view tree that holds
 * the content.
 */
package net.garvotia.core.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext
import net.garvotia.R
import net.garvotia.core.domain.RouteColorPalette

/**
 * titleId 0 means the title view is hidden; layoutId is the subclass layout placed inside
 * card_content.
 */
abstract class Card(
    open var context: Context,
    private val titleId: Int = 0,
    private val layoutId: Int
) : CoroutineScope {

    /**
     * Stays null until setTintColor; while null, every colour getter below returns white and
     * getView skips its recolouring.
     */
    private var routeColorPalette: RouteColorPalette? = null

    private var cardView: MaterialCardView? = null
    private var titleView: TextView? = null
    private var progressView: CircularProgressIndicator? = null
    private var errorView: ErrorView? = null
    private lateinit var snackErrorView: TextView
    protected lateinit var contentView: ViewGroup
    private var actionsGroup: Group? = null
    private var actionNext: ImageView? = null
    private var actionPrevious: ImageView? = null
    private var actionNow: ImageView? = null
    /**
     * Only read by showContent, so a change takes effect the next time content is shown.
     */
    private var actionsVisible: Boolean = false
    private var moreActionView: MaterialButton? = null

    /**
     * Needs getView to have set contentView, and the view to be attached under a lifecycle owner;
     * otherwise the lateinit access or the !! throws. Coroutines launched here are cancelled with
     * that owner's lifecycle.
     */
    override val coroutineContext: CoroutineContext
        get() = contentView.findViewTreeLifecycleOwner()!!.lifecycleScope.coroutineContext

    fun getView(container: ViewGroup): View {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated without attaching; the caller adds the returned view to its container.
        cardView = layoutInflater.inflate(R.layout.card_base, container, false) as MaterialCardView
        // Covers setTintColor having been called before the view existed.
        routeColorPalette?.let { cardView!!.setCardBackgroundColor(it.surfaceBright) }

        // This local is the subclass layout; it uses cardView only for layout params and is
        // attached to card_content below.
        val contentView = layoutInflater.inflate(layoutId, cardView, false)

        // With titleId 0 the title is hidden but can still be set later through setTitle.
        titleView = cardView!!.findViewById<TextView>(R.id.card_title).apply {
            if (titleId != 0) {
                setText(titleId)
                if (routeColorPalette != null) {
                    setTextColor(textPrimaryColor)
                }
            } else {
                visibility = View.GONE
            }
        }

        progressView = cardView!!.findViewById<CircularProgressIndicator>(R.id.card_progress)
            .apply {
                if (routeColorPalette != null) {
                    setIndicatorColor(primaryColor)
                }
            }

        // Safe call because a layout may lack the error view; showMessage returns early in that
        // case.
        errorView = cardView!!.findViewById<ErrorView>(R.id.card_errorView)
            ?.apply {
                if (routeColorPalette != null) {
                    setErrorDrawableTint(textSecondaryColor)
                }
            }

        snackErrorView = cardView!!.findViewById(R.id.card_snackErrorView)
        moreActionView = cardView!!.findViewById(R.id.card_action_button)

        // The property holds the card_content container, not the subclass layout, so show/hide
        // calls affect everything the subclass added.
        this.contentView = cardView!!.findViewById<ViewGroup>(R.id.card_content)
            .apply {
                addView(contentView)
            }

        actionsGroup = cardView!!.findViewById(R.id.card_actions)
        // All three arrows share one listener, which tells them apart by view identity.
        actionPrevious = cardView!!.findViewById<ImageView>(R.id.card_action_previous)
            .apply {
                setOnClickListener(onActionClickListener)
            }
        actionNow = cardView!!.findViewById<ImageView>(R.id.card_action_now)
            .apply {
                setOnClickListener(onActionClickListener)
            }
        actionNext = cardView!!.findViewById<ImageView>(R.id.card_action_next)
            .apply {
                setOnClickListener(onActionClickListener)
            }

        if (routeColorPalette != null) {
            moreActionView?.setBackgroundColor(surfaceContainerColor)
            moreActionView?.setTextColor(primaryColor)
            moreActionView?.setRippleColor(ColorStateList.valueOf(highlightColor))
            applyActionColor()
        }

        // The second argument is the card_content container and the third is the inflated subclass
        // layout; the context comes from the container rather than the stored one.
        bindView(container.context, this.contentView, contentView as ViewGroup)
        // Runs after bindView so the "more" button is set up once the subclass has bound its
        // views.
        showMoreAction()

        return cardView!!
    }

    private fun applyActionColor() {
        // States are matched in order: a disabled arrow (not state_enabled) gets
        // textSecondaryColor, an enabled one primaryColor, which makes
        // setActionPreviousEnabled/NextEnabled visible.
        val tintColorStateList = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled)
            ),
            intArrayOf(
                textSecondaryColor,
                primaryColor
            )
        )

        actionPrevious?.imageTintList = tintColorStateList
        actionNow?.imageTintList = tintColorStateList
        actionNext?.imageTintList = tintColorStateList
    }

    open fun setTintColor(@ColorInt color: Int) {
        // Before getView the views are null and the safe calls skip them; getView then applies the
        // stored palette.
        this.routeColorPalette = RouteColorPalette.of(context, color)
        titleView?.setTextColor(textPrimaryColor)
        progressView?.setIndicatorColor(highlightColor)
        errorView?.setTextColor(textPrimaryColor)
        errorView?.setErrorDrawableTint(textSecondaryColor)
        cardView?.setCardBackgroundColor(surfaceColor)
        moreActionView?.setBackgroundColor(surfaceContainerColor)
        moreActionView?.setTextColor(primaryColor)
        moreActionView?.setRippleColor(ColorStateList.valueOf(highlightColor))

        applyActionColor()
    }

    /**
     * Every colour getter falls back to white when no palette has been set.
     */
    @get:ColorInt
    val surfaceColor: Int
        get() = routeColorPalette?.surfaceBright ?: Color.WHITE

    @get:ColorInt
    val surfaceContainerColor: Int
        get() = routeColorPalette?.surfaceContainer ?: Color.WHITE

    @get:ColorInt
    val onSurfaceColor: Int
        get() = routeColorPalette?.onSurface ?: Color.WHITE

    @get:ColorInt
    val secondaryContainerColor: Int
        get() = routeColorPalette?.secondaryContainer ?: Color.WHITE

    @get:ColorInt
    val onSecondaryContainerColor: Int
        get() = routeColorPalette?.onSecondaryContainer ?: Color.WHITE

    @get:ColorInt
    val textPrimaryColor: Int
        get() = routeColorPalette?.textPrimaryColor ?: Color.WHITE

    @get:ColorInt
    val textSecondaryColor: Int
        get() = routeColorPalette?.textSecondaryColor ?: Color.WHITE

    @get:ColorInt
    val primaryColor: Int
        get() = routeColorPalette?.primary ?: Color.WHITE

    @get:ColorInt
    val highlightColor: Int
        get() = routeColorPalette?.highlight ?: Color.WHITE

    /**
     * Called once from getView after the frame and listeners are ready; the subclass fills its
     * layout here.
     */
    protected abstract fun bindView(context: Context, cardView: View, view: ViewGroup)

    /**
     * A non-null intent with an EXTRA_TITLE string resource makes getView show the "more" button.
     */
    protected open fun getMoreIntent(): Intent? = null

    protected open fun hideCard() {
        cardView!!.visibility = View.GONE
    }

    protected fun showCard() {
        cardView!!.visibility = View.VISIBLE
    }

    protected open fun onNowClick() {}

    protected open fun onPreviousClick() {}

    protected open fun onNextClick() {}

    protected fun setTitle(title: CharSequence) {
        titleView!!.text = title
    }

    protected fun setTitleDrawable(@DrawableRes endDrawableId: Int) {
        titleView!!.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, endDrawableId, 0)
    }

    protected fun setTitle(@StringRes resId: Int) {
        titleView!!.setText(resId)
    }

    open fun onResume() {}
    open fun onPause() {}
    open fun onDestroy() {}

    /**
     * Shows the spinner and hides the actions, but leaves the content and error views as they are.
     */
    fun showLoader() {
        if (progressView!!.visibility != View.VISIBLE) {
            progressView!!.visibility = View.VISIBLE
        }
        actionsGroup!!.visibility = View.GONE
    }

    /**
     * Restores the normal state: content visible, actions shown only if setActionsVisible(true)
     * was called, and the snack, error and spinner hidden.
     */
    protected fun showContent() {
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        actionsGroup!!.visibility = if (actionsVisible) View.VISIBLE else View.GONE
        snackErrorView.visibility = View.GONE
        errorView!!.visibility = View.GONE
        progressView!!.visibility = View.GONE
    }

    protected fun showMessage(@StringRes messageId: Int, @DrawableRes errorDrawableId: Int = R.drawable.ic_empty_error) {
        showMessage(getString(messageId), errorDrawableId)
    }

    /**
     * Replaces the content with the full error view; the snack line is left untouched.
     */
    private fun showMessage(message: CharSequence, @DrawableRes errorDrawableId: Int) {
        if (errorView == null) {
            return
        }
        errorView!!.setErrorMessage(message)
        errorView!!.setErrorDrawable(errorDrawableId)
        if (errorView!!.visibility != View.VISIBLE) {
            errorView!!.visibility = View.VISIBLE
        }
        progressView!!.visibility = View.GONE
        contentView.visibility = View.GONE
    }

    /**
     * Shows an inline message and stops the spinner while keeping the content visible.
     */
    protected fun showSnackMessage(message: CharSequence) {
        snackErrorView.text = message
        if (snackErrorView.visibility != View.VISIBLE) {
            snackErrorView.visibility = View.VISIBLE
        }
        progressView!!.visibility = View.GONE
    }

    protected fun setActionPreviousEnabled(enabled: Boolean) {
        actionPrevious!!.isEnabled = enabled
    }

    protected fun setActionNextEnabled(enabled: Boolean) {
        actionNext!!.isEnabled = enabled
    }

    private fun showMoreAction() {
        // Example: an intent whose EXTRA_TITLE is a string resource id shows the button with that
        // label, and a click starts the intent; with no extra, the id reads 0 and nothing is
        // shown.
        val moreIntent = getMoreIntent() ?: return
        // The button label is read from the intent's title extra
        val titleId = moreIntent.getIntExtra(Intent.EXTRA_TITLE, 0)
        if (titleId == 0) {
            return
        }
        moreActionView?.let { actionButton ->
            actionButton.setText(titleId)
            actionButton.visibility = View.VISIBLE
            actionButton.setOnClickListener { view ->
                view.context.startActivity(moreIntent)
            }
        }
    }

    /**
     * Public variant for subclasses that need a custom click action instead of an intent.
     */
    protected fun showMoreAction(@StringRes titleId: Int, onClickListener: View.OnClickListener) {
        moreActionView?.let { actionButton ->
            actionButton.setText(titleId)
            actionButton.visibility = View.VISIBLE
            actionButton.setOnClickListener(onClickListener)
        }
    }

    protected fun hideModeAction() {
        moreActionView?.visibility = View.GONE
    }

    /**
     * Takes effect on the next showContent call.
     */
    protected fun setActionsVisible(visible: Boolean) {
        this.actionsVisible = visible
    }

    /**
     * Initialised during construction, before getView assigns it to the arrows; views other than
     * the three arrows are ignored.
     */
    private val onActionClickListener = View.OnClickListener { view ->
        when (view) {
            actionPrevious -> onPreviousClick()
            actionNow -> onNowClick()
            actionNext -> onNextClick()
        }
    }

    /**
     * Resolves through the stored context, not the container's context passed to bindView.
     */
    protected fun getString(@StringRes resId: Int): String = context.getString(resId)

}
