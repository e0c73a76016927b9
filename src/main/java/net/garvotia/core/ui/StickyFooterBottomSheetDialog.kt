/*
 * Shows a Material bottom sheet as a dialog whose title and a row of up to three buttons stay
 * pinned below the sheet's content, all inside one ConstraintLayout inflated from a layout
 * resource. Each setContentView call wraps the caller's view into that container, which is built
 * lazily once and holds the CoordinatorLayout, the sheet FrameLayout with its BottomSheetBehavior,
 * and the footer. State flows from the public setters into fields that are applied when the
 * container is built, then from window insets into footer padding and an edge-to-edge callback.
 * Touch outside, accessibility dismiss and back-gesture listening are gated by the cancelable
 * flag.
 */
package net.garvotia.core.ui

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.RoundedCorner
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.BackEventCompat
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.setViewTreeLifecycleOwner

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import com.google.android.material.color.MaterialColors
import com.google.android.material.internal.EdgeToEdgeUtils
import com.google.android.material.motion.MaterialBackHandler
import com.google.android.material.motion.MaterialBackOrchestrator
import com.google.android.material.motion.MaterialBottomContainerBackHelper
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import kotlin.math.max

import net.garvotia.R

/**
 * The theme passed on is resolved by getThemeResId, so a themeResId of 0 picks up the
 * bottomSheetDialogTheme attribute from the context's theme.
 */
open class StickyFooterBottomSheetDialog(
    context: Context,
    themeResId: Int = 0,
) : AppCompatDialog(context, getThemeResId(context, themeResId)) {

    /**
     * Mirrors the dialog's cancelable state, which Dialog keeps private; it gates touch-outside
     * cancel, the accessibility dismiss action and back listening.
     */
    private var cancelable = true
    private var canceledOnTouchOutside = true
    /**
     * Set once windowCloseOnTouchOutside has been read into canceledOnTouchOutside, so the theme
     * is queried at most once.
     */
    private var canceledOnTouchOutsideSet = false
    /**
     * Created together with the container views in ensureContainerAndBehavior; null until
     * setContentView or getBehavior first runs.
     */
    private var behavior: BottomSheetBehavior<FrameLayout>? = null
    /**
     * When true, cancel first animates the sheet to hidden and only cancels once the hidden state
     * is reported.
     */
    private var dismissWithAnimation = false
    /**
     * Rebuilt on each window-insets pass so it carries the latest insets; its window is cleared on
     * detach.
     */
    private var edgeToEdgeCallback: EdgeToEdgeCallback? = null
    private var backOrchestrator: MaterialBackOrchestrator? = null
    private var backHelper: MaterialBottomContainerBackHelper? = null
    private var coordinator: CoordinatorLayout? = null
    private var bottomSheet: FrameLayout? = null
    private var container: ConstraintLayout? = null
    private var content: FrameLayout? = null
    private var buttonBar: View? = null
    private var titleView: TextView? = null

    /**
     * Invoked once, at the end of ensureContainerAndBehavior, so it must be set before the
     * container is first built to be called at all.
     */
    private var onBottomSheetBehaviorReadyListener: ((BottomSheetBehavior<*>) -> Unit)? = null

    /**
     * Title values are stored so a title set before the container exists can be applied when the
     * title view is inflated.
     */
    @StringRes
    private var titleId: Int? = null
    private var title: CharSequence? = null
    /**
     * Each button's text and listener are only stored here; initButton applies them when the
     * container is built, so they must be set before setContentView or getBehavior for the button
     * to show.
     */
    private var positiveButtonClickListener: DialogInterface.OnClickListener? = null

    @StringRes
    private var positiveButtonTextResId: Int? = null
    private var negativeButtonClickListener: DialogInterface.OnClickListener? = null

    @StringRes
    private var negativeButtonTextResId: Int? = null
    private var neutralButtonClickListener: DialogInterface.OnClickListener? = null

    @StringRes
    private var neutralButtonTextResId: Int? = null

    init {
        // Hide the title bar for any style configuration.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Makes the status bar transparent and app-drawn so the sheet can sit edge to edge.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        if (window != null) {
            window.statusBarColor = Color.TRANSPARENT
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Use a semi-transparent status bar color for pre-M.
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            // A full-screen window lets the container's layout, rather than a dialog-sized window,
            // decide where the sheet sits.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Before the container exists titleView is null, so only the stored titleId takes effect
     * later; afterwards the view is updated and shown at once.
     */
    override fun setTitle(@StringRes titleId: Int) {
        super.setTitle(titleId)
        this.titleId = titleId
        titleView?.apply {
            setText(titleId)
            visibility = View.VISIBLE
        }

    }

    /**
     * Same as the resource variant; when both a titleId and a title are stored, the container
     * applies the title last, so its text wins.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        this.title = title
        titleView?.apply {
            text = title
            visibility = View.VISIBLE
        }
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnBottomSheetBehaviorReadyListener(onBehaviorReadyListener: (BottomSheetBehavior<*>) -> Unit) {
        this.onBottomSheetBehaviorReadyListener = onBehaviorReadyListener
    }

    /**
     * Calling a setter again replaces the earlier text and listener for that button.
     */
    open fun setPositiveButton(
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener,
    ) {
        positiveButtonTextResId = textId
        positiveButtonClickListener = listener
    }

    open fun setNegativeButton(
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener,
    ) {
        negativeButtonTextResId = textId
        negativeButtonClickListener = listener
    }

    open fun setNeutralButton(
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener,
    ) {
        neutralButtonTextResId = textId
        neutralButtonClickListener = listener
    }

    /**
     * All three overloads build the container first and install it as the dialog's real content,
     * with the caller's view placed inside the sheet.
     */
    override fun setContentView(@LayoutRes layoutResId: Int) {
        super.setContentView(wrapInBottomSheet(layoutResId, null, null))
    }

    override fun setContentView(view: View) {
        super.setContentView(wrapInBottomSheet(0, view, null))
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams?) {
        super.setContentView(wrapInBottomSheet(0, view, params))
    }

    /**
     * Only a change of value does work: it syncs whether the sheet can be swiped hidden and starts
     * or stops back-gesture listening, the latter only once a window exists.
     */
    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        if (this.cancelable != cancelable) {
            this.cancelable = cancelable
            behavior?.isHideable = cancelable
            if (window != null) {
                updateListeningForBackCallbacks()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val behavior = behavior
        // A sheet hidden earlier, for example by a swipe, is brought back collapsed when the
        // dialog starts again so it does not start invisible.
        if (behavior != null && behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val window = window
        if (window != null) {
            // Any navigation bar alpha below 255, e.g. 128, turns off decor fitting so content
            // draws behind the system bars; an opaque bar keeps the default fitting.
            val shouldEnableEdgeToEdge = Color.alpha(window.navigationBarColor) < 255
            WindowCompat.setDecorFitsSystemWindows(window, !shouldEnableEdgeToEdge)
        }
        // Re-syncs back listening with cancelable on every attach, since detaching stops it.
        updateListeningForBackCallbacks()
    }

    /**
     * Releases the window from the edge-to-edge callback and stops back listening, undoing what
     * attach and the insets listener set up.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (edgeToEdgeCallback != null) {
            edgeToEdgeCallback!!.setWindow(null)
        }
        if (backOrchestrator != null) {
            backOrchestrator!!.stopListeningForBackCallbacks()
        }
    }

    /**
     * With the animated path, setting STATE_HIDDEN triggers bottomSheetCallback, which calls
     * cancel again; the state is then hidden, so the second call reaches super.cancel.
     */
    override fun cancel() {
        val behavior = getBehavior()
        if (!dismissWithAnimation || behavior.state == STATE_HIDDEN) {
            super.cancel()
        } else {
            behavior.state = STATE_HIDDEN
        }
    }

    /**
     * A button appears only when both its text and listener were supplied; otherwise it is gone
     * and takes no space.
     */
    private fun initButton(button: Button, buttonTextResId: Int?, listener: DialogInterface.OnClickListener?) {
        if (buttonTextResId != null && listener != null) {
            button.setText(buttonTextResId)
            button.setOnClickListener {
                // The button id picks the DialogInterface constant, e.g. button2 reports
                // BUTTON_NEGATIVE; any other id, including button1, reports BUTTON_POSITIVE.
                val which = when (button.id) {
                    android.R.id.button2 -> DialogInterface.BUTTON_NEGATIVE
                    android.R.id.button3 -> DialogInterface.BUTTON_NEUTRAL
                    else -> DialogInterface.BUTTON_POSITIVE
                }
                listener.onClick(this@StickyFooterBottomSheetDialog, which)
            }
            button.isVisible = true
        } else {
            button.isGone = true
        }
    }

    /**
     * Builds the container on first call, so calling this early fixes the buttons to those set so
     * far.
     */
    open fun getBehavior(): BottomSheetBehavior<FrameLayout> {
        if (behavior == null) {
            ensureContainerAndBehavior()
        }
        return behavior!!
    }

    /**
     * Inflates and wires the whole dialog layout once; the container null check makes later calls
     * no-ops, so the fields below are assigned together and then stay fixed.
     */
    private fun ensureContainerAndBehavior() {
        if (container == null) {
            val containerLayout = View.inflate(context, R.layout.dialog_sticky_footer_bottom_sheet, null) as ConstraintLayout
            // Gives views in the tree this dialog as lifecycle owner, for components that look it
            // up from the view tree.
            containerLayout.setViewTreeLifecycleOwner(this)

            val titleView = containerLayout.findViewById<TextView>(android.R.id.title)
            // Applying titleId then title means a stored title text overrides a stored resource
            // id.
            titleId?.let(titleView::setText)
            title?.let(titleView::setText)
            // The title view is gone when no title of either kind was set.
            titleView.isVisible = this.titleId != null || this.title != null


            val buttonBar = containerLayout.findViewById<View>(R.id.buttonBar)
            val positiveButton = buttonBar.findViewById<Button>(android.R.id.button1)
            val negativeButton = buttonBar.findViewById<Button>(android.R.id.button2)
            val neutralButton = buttonBar.findViewById<Button>(android.R.id.button3)

            initButton(positiveButton, positiveButtonTextResId, positiveButtonClickListener)
            initButton(negativeButton, negativeButtonTextResId, negativeButtonClickListener)
            initButton(neutralButton, neutralButtonTextResId, neutralButtonClickListener)

            // The divider shows only when at least one button is visible.
            containerLayout.findViewById<View>(R.id.divider)
                .isVisible = positiveButton.isVisible || negativeButton.isVisible || neutralButton.isVisible

            val coordinator = containerLayout.findViewById<CoordinatorLayout>(R.id.coordinator)
            val bottomSheet = containerLayout.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val content = containerLayout.findViewById<FrameLayout>(Window.ID_ANDROID_CONTENT)
            val wrapper = containerLayout.findViewById<ConstraintLayout>(R.id.wrapper)
            // The behavior is read from the sheet's CoordinatorLayout params, so the sheet must be
            // a direct child of the coordinator in the layout.
            val behavior = BottomSheetBehavior.from<FrameLayout>(bottomSheet)

            // Lets a swipe to hidden cancel the dialog.
            behavior.addBottomSheetCallback(bottomSheetCallback)
            // Predictive back is handled on the wrapper view, and the helper animates that same
            // view as the gesture progresses.
            backOrchestrator = MaterialBackOrchestrator(materialBackHandler, wrapper)
            backHelper = MaterialBottomContainerBackHelper(wrapper)

            // Before the sheet has a finished layout, the footer background is built after the
            // next layout pass, when root window insets can be read; otherwise it is built at
            // once. Both branches make the same drawable.
            if (!bottomSheet.isLaidOut || bottomSheet.isLayoutRequested) {
                bottomSheet.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        // Removes itself first so the background is built on one layout pass only.
                        v!!.removeOnLayoutChangeListener(this)
                        // Corner sizes start from the two shape styles; on S and later the bottom
                        // corners are replaced with the display's own rounded corner radii when
                        // the device reports them.
                        val shapeAppearanceModelBuilder = ShapeAppearanceModel.builder(
                            context,
                            R.style.ShapeAppearance_Material3_Corner_ExtraLarge,
                            R.style.ShapeAppearanceOverlay_Material3_Corner_Bottom
                        )

                        // For OS version < S, cannot get corner size information from root view.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val rootWindowInsets = v.rootView.rootWindowInsets
                            // getRoundedCorner returns null when the display has no rounded corner
                            // there, leaving the style's corner in place.
                            rootWindowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT)
                                ?.let {
                                    shapeAppearanceModelBuilder.setBottomLeftCorner(CornerFamily.ROUNDED, it.radius.toFloat())
                                }
                            rootWindowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT)
                                ?.let {
                                    shapeAppearanceModelBuilder.setBottomRightCorner(CornerFamily.ROUNDED, it.radius.toFloat())
                                }
                        }

                        // Fill uses colorSurfaceContainerLow, and the sheet's elevation feeds the
                        // elevation overlay.
                        buttonBar.background = MaterialShapeDrawable(shapeAppearanceModelBuilder.build()).apply {
                            initializeElevationOverlay(this@StickyFooterBottomSheetDialog.context)
                            setFillColor(ColorStateList.valueOf(bottomSheet.context.attrColorResource(R.attr.colorSurfaceContainerLow)))
                            elevation = ViewCompat.getElevation(bottomSheet)
                            // Interpolation 0 draws the corners square; materialBackHandler raises
                            // it with back progress, so rounding appears only during a back
                            // gesture.
                            interpolation = 0f
                        }
                    }
                })
            } else {
                // Same drawable as the deferred branch, built now because the sheet is already
                // laid out.
                val shapeAppearanceModelBuilder = ShapeAppearanceModel.builder(
                    context,
                    R.style.ShapeAppearance_Material3_Corner_ExtraLarge,
                    R.style.ShapeAppearanceOverlay_Material3_Corner_Bottom
                )

                // For OS version < S, cannot get corner size information from root view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val rootWindowInsets = bottomSheet.rootView.rootWindowInsets
                    rootWindowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT)
                        ?.let { shapeAppearanceModelBuilder.setBottomLeftCorner(CornerFamily.ROUNDED, it.radius.toFloat()) }
                    rootWindowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT)
                        ?.let { shapeAppearanceModelBuilder.setBottomRightCorner(CornerFamily.ROUNDED, it.radius.toFloat()) }
                }

                buttonBar.background = MaterialShapeDrawable(shapeAppearanceModelBuilder.build()).apply {
                    initializeElevationOverlay(context)
                    setFillColor(ColorStateList.valueOf(bottomSheet.context.attrColorResource(R.attr.colorSurfaceContainerLow)))
                    elevation = ViewCompat.getElevation(bottomSheet)
                    interpolation = 0f
                }
            }

            // Fields are stored only after every view is found, so a non-null container implies
            // all of them are set.
            this.titleView = titleView
            this.container = containerLayout
            this.coordinator = coordinator
            this.bottomSheet = bottomSheet
            this.behavior = behavior
            this.content = content
            this.buttonBar = buttonBar
            // Fires after behavior is stored, so getBehavior inside the listener returns this same
            // instance without rebuilding.
            onBottomSheetBehaviorReadyListener?.invoke(behavior)
        }
    }

    /**
     * Creates a container layout that will be used as the root of the dialog content.
     */
    private fun wrapInBottomSheet(
        layoutResId: Int,
        view: View?,
        params: ViewGroup.LayoutParams?,
    ): View {

        // Builds the container on first use; later calls reuse it and only swap the content view.
        ensureContainerAndBehavior()
        val container = this.container!!
        val coordinator = this.coordinator!!
        val bottomSheet = this.bottomSheet!!
        val behavior = this.behavior!!
        val content = this.content!!

        // A layout id is inflated with the coordinator as parent for its layout params but not
        // attached; a passed view is used as is.
        val inflated =
            if (layoutResId != 0 && view == null) layoutInflater
                .inflate(layoutResId, coordinator, false)
            else view

        // Each insets pass pads the footer above the keyboard or navigation bar and refreshes the
        // edge-to-edge callback.
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
            val imeBottomPadding = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val systemBottomPadding = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

            // A visible keyboard, meaning any ime inset above 0, forces the sheet fully expanded.
            if (imeBottomPadding > 0) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED

            }
            // Only the bottom padding changes, to the larger inset: ime 300 and navigation 48 give
            // 300, and with no keyboard 48 is used.
            buttonBar?.setPadding(buttonBar?.paddingLeft ?: 0,
                buttonBar?.paddingTop ?: 0,
                buttonBar?.paddingRight ?: 0,
                max(imeBottomPadding, systemBottomPadding))


            // The old callback is removed first so callbacks holding stale insets do not pile up
            // on the behavior.
            if (edgeToEdgeCallback != null) {
                behavior.removeBottomSheetCallback((edgeToEdgeCallback)!!)
            }
            edgeToEdgeCallback = EdgeToEdgeCallback(bottomSheet, insets)
            edgeToEdgeCallback!!.setWindow(window)
            behavior.addBottomSheetCallback((edgeToEdgeCallback)!!)
            // Applies the padding for the current position now, without waiting for the next state
            // change or slide.
            edgeToEdgeCallback!!.onStateChanged(bottomSheet, behavior.state)
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Clears previous content so repeated setContentView calls replace rather than stack
        // views.
        content.removeAllViews()
        if (params == null) {
            content.addView(inflated)
        } else {
            content.addView(inflated, params)
        }

        // We treat the CoordinatorLayout as outside the dialog though it is technically inside
        container.findViewById<View>(R.id.touch_outside).setOnClickListener(View.OnClickListener { _ ->
            if (!cancelable || !(this@StickyFooterBottomSheetDialog).isShowing || !shouldWindowCloseOnTouchOutside()) {
                // Touches outside are ignored unless the dialog is cancelable, showing and the
                // theme allows close on touch outside.
                return@OnClickListener
            }
            this@StickyFooterBottomSheetDialog.cancel()
        })
        // Handle accessibility events
        ViewCompat.setAccessibilityDelegate(
            bottomSheet, object : AccessibilityDelegateCompat() {
                // Exposes a dismiss action to accessibility services only while cancelable.
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat,
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    if (cancelable) {
                        info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS)
                        info.isDismissable = true
                    } else {
                        info.isDismissable = false
                    }
                }

                // Dismiss goes through cancel, so dismissWithAnimation applies; other actions use
                // the default handling.
                override fun performAccessibilityAction(
                    host: View,
                    action: Int,
                    args: Bundle?,
                ): Boolean {
                    if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS && cancelable) {
                        this@StickyFooterBottomSheetDialog.cancel()
                        return true
                    }
                    return super.performAccessibilityAction(host, action, args)
                }
            })
        // Consumes every touch landing on the sheet itself, so such taps do not fall through to
        // views beneath it and cancel the dialog.
        bottomSheet.setOnTouchListener { v: View?, event: MotionEvent? -> true }
        return container
    }

    /**
     * A hidden state always leads to cancel, which is how a swipe-away closes the dialog.
     */
    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == STATE_HIDDEN) {
                    cancel()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }


    /**
     * Back gestures are only intercepted while cancelable; the null-safe calls make this a no-op
     * before the container exists.
     */
    private fun updateListeningForBackCallbacks() {
        if (cancelable) {
            backOrchestrator?.startListeningForBackCallbacks()
        } else {
            backOrchestrator?.stopListeningForBackCallbacks()
        }
    }

    /**
     * Reads windowCloseOnTouchOutside from the dialog's theme once, defaulting to true when
     * absent, and caches the result.
     */
    private fun shouldWindowCloseOnTouchOutside(): Boolean {
        if (!canceledOnTouchOutsideSet) {
            val attributes =
                context.obtainStyledAttributes(intArrayOf(android.R.attr.windowCloseOnTouchOutside))
            canceledOnTouchOutside = attributes.getBoolean(0, true)
            attributes.recycle()
            canceledOnTouchOutsideSet = true
        }
        return canceledOnTouchOutside
    }

    /**
     * Forwards predictive back events to the helper that animates the wrapper; committing the
     * gesture dismisses rather than cancels, so cancel listeners are not called.
     */
    private val materialBackHandler: MaterialBackHandler = object : MaterialBackHandler {
        override fun startBackProgress(backEvent: BackEventCompat) {
            backHelper?.startBackProgress(backEvent)
        }

        override fun updateBackProgress(backEvent: BackEventCompat) {
            backHelper?.updateBackProgress(backEvent)
            val buttonBarBackground  = buttonBar?.background
            if(buttonBarBackground is MaterialShapeDrawable){
                // Progress runs from 0 to 1, so halfway through a back gesture, at 0.5, the footer
                // corners are drawn at half their radius.
                buttonBarBackground.interpolation = backEvent.progress
            }
        }

        override fun handleBackInvoked() {
            backHelper?.onHandleBackInvoked()
            dismiss()
        }

        override fun cancelBackProgress() {
            backHelper?.cancelBackProgress()
        }
    }

    /**
     * Default listener for applying edge to edge WindowInsets to elements inside the Bottom
     * Sheet. This will add a lightweight protection for the status bar, adjusting the colors
     * so that they're appropriate for edge-to-edge.
     */
    private class EdgeToEdgeCallback constructor(
        bottomSheet: View,
        private val insetsCompat: WindowInsetsCompat,
    ) :
        BottomSheetBehavior.BottomSheetCallback() {
        /**
         * Whether colorSurface is light, computed once from the sheet's theme; it picks the status
         * bar icon style while the sheet covers the status bar.
         */
        private val lightBottomSheet: Boolean?
        private var lightStatusBar: Boolean = false
        private var window: Window? = null

        init {
            val context = bottomSheet.context
            lightBottomSheet = MaterialColors.isColorLight(context.attrColorResource(R.attr.colorSurface))
        }

        /**
         * Both state changes and slides re-run the padding check, so the top padding tracks the
         * sheet as it moves.
         */
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            setPaddingForPosition(bottomSheet)
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            setPaddingForPosition(bottomSheet)
        }

        fun setWindow(window: Window?) {
            this.window = window
        }

        /**
         * Keeps the sheet's content below the status bar when the sheet's top rises into the top
         * system inset.
         */
        private fun setPaddingForPosition(view: View) {
            // For example, a top inset of 80 and a sheet top of 30 give a top padding of 50, so
            // content starts at screen offset 80.
            if (view.top < insetsCompat.systemWindowInsetTop) {
                // If the top of the bottom sheet is in a position where it needs to draw the top
                // edge to edge inset, but it doesn't have the full amount of padding, update
                // the padding.

                if (window != null) {
                    EdgeToEdgeUtils.setLightStatusBar(window!!, lightBottomSheet ?: lightStatusBar)
                }
                view.setPadding(
                    view.paddingLeft,
                    insetsCompat.systemWindowInsetTop - view.top,
                    view.paddingRight,
                    view.paddingBottom)
            } else if (view.top != 0) {
                // If the top of the bottom sheet needs only the status bar color to be drawn
                // edge to edge then update its padding and the status bar color.
                if (window != null) {
                    // Once the sheet is below the inset but not at the top of its parent, the
                    // status bar returns to lightStatusBar and the extra top padding is removed.
                    EdgeToEdgeUtils.setLightStatusBar(window!!, lightStatusBar)
                }
                view.setPadding(view.paddingLeft,
                    0,
                    view.paddingRight,
                    view.paddingBottom)
            }
        }
    }

    companion object {
        /**
         * A themeId of 0 resolves bottomSheetDialogTheme from the context theme, falling back to
         * the light bottom sheet dialog style; any other id is used unchanged.
         */
        private fun getThemeResId(context: Context, themeId: Int): Int = if(themeId == 0) {
            // If the provided theme is 0, then retrieve the dialogTheme from our theme
            val outValue = TypedValue()
            if (context.theme.resolveAttribute(R.attr.bottomSheetDialogTheme, outValue, true)) {

                outValue.resourceId
            } else {
                // bottomSheetDialogTheme is not provided; we default to our light theme
                R.style.Theme_Design_Light_BottomSheetDialog
            }
        } else {
            themeId
        }
    }

}

/**
 * Resolves a theme attribute to the color resource it references and returns that color for this
 * context.
 */
private fun Context.attrColorResource(colorResId: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(colorResId, typedValue, true)
    return ContextCompat.getColor(this , typedValue.resourceId)
}
