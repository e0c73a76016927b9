/*
 * A ConstraintLayout that acts as a bottom sheet, wiring itself to the Material
 * BottomSheetBehavior when it is attached to the window. In portrait it follows the sheet's slide:
 * it fades a grip drawable drawn in onDraw, lowers the elevation and moves its children up into
 * the top padding as the sheet opens. In landscape it stays expanded and cannot be hidden. The top
 * padding comes from the anchor view's height or the top system inset, and the sheet state and
 * collapse flag survive recreation through SavedState.
 */
package kit.mapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import kit.mapp.R
import kit.mapp.internal.utils.isLandscape
import kotlin.math.roundToInt
import timber.log.Timber

class BottomSheetView : ConstraintLayout {

    /**
     * Stays null until set or restored, so onAttachedToWindow only reapplies a value that was
     * actually given.
     */
    private var isCollapseEnabled: Boolean? = null

    var callback: Callback?
        get() = null
        set(value) {
        }

    var anchorView: View? = null

    val bottomSheetState: Int?
        get() = bottomSheetBehavior?.state

    /**
     * Example for the automatic case: measuredWidth 1600 and measuredHeight 2000 give 2000 - 900 =
     * 1100.
     */
    val peakHeight: Int
        get() {
            val peakHeight = bottomSheetBehavior?.peekHeight ?: 0
            // -1 is the automatic peek height; fall back to a 16:9 area
            return if (peakHeight == -1) {
                (measuredHeight - measuredWidth * 9 / 16f).roundToInt()
            } else {
                peakHeight
            }
        }

    /**
     * Registered only in portrait, so none of this runs in landscape.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            Timber.v("onStateChanged $newState")
            @Suppress("ControlFlowWithEmptyBody")
            if (isAnimationEnabled) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    setBackgroundResource(R.drawable.mapp_bottomsheet_closed_background)
                } else {
                    setBackgroundResource(R.drawable.mapp_bottomsheet_opened_background)
                }
            }
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    callback
                }
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    callback
                }
                BottomSheetBehavior.STATE_HIDDEN -> {
                    callback
                }
                BottomSheetBehavior.STATE_DRAGGING -> {
                    callback
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // The anchor counts as selected only when the sheet is fully expanded, where the
            // offset is exactly 1.
            if(slideOffset.isNaN()) return
            (anchorView as? MaterialCardView)?.isSelected = slideOffset == 1f
            if (isAnimationEnabled) {
                callback
                invalidateBottomSheet(slideOffset)
            }
        }
    }

    var bottomSheetBehavior: BottomSheetBehavior<*>? = null
        private set

    /**
     * The grip sits in a band of height gripArea at the top of the view, centred horizontally,
     * with gripPadding above and below it.
     */
    private val gripDrawable: Drawable?
    private val gripArea: Int
    private val gripPadding: Int
    private val firstViewResId: Int

    private var bottomSheetInitialElevation = 0f
    private var isLandscape = false

    private var isFirstLayout = true
    private var firstView: View? = null
    /**
     * The first view's own top padding, captured on each changed layout and added to the distance
     * its children are shifted.
     */
    private var firstViewPaddingTop = 0

    private var windowInsets: WindowInsets? = null

    private var isAnimationEnabled: Boolean = true

    /**
     * In landscape, holds the portrait state that was restored so that it can be saved again,
     * which lets it survive a trip through landscape.
     */
    private var portraitFirstState: Int? = null
    private var firstState = BottomSheetBehavior.STATE_COLLAPSED

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        Timber.i("init")
        // A ViewGroup skips onDraw by default, and onDraw is where the grip is drawn.
        setWillNotDraw(false)
        val a = context.obtainStyledAttributes(attrs, R.styleable.BottomSheetView, 0, 0)
        gripDrawable = a.getDrawable(R.styleable.BottomSheetView_gripDrawable)
        val minGripAreaHeight = a.getDimensionPixelSize(
            R.styleable.BottomSheetView_minGripAreaHeight, 0
        )
        firstViewResId = a.getResourceId(R.styleable.BottomSheetView_firstView, -1)
        isAnimationEnabled = a.getBoolean(R.styleable.BottomSheetView_animationEnabled, true)
        a.recycle()
        bottomSheetInitialElevation = elevation

        isLandscape = isLandscape(this.context)
        if (isLandscape) {
            firstState = BottomSheetBehavior.STATE_EXPANDED
            setBackgroundResource(R.drawable.mapp_bottomsheet_closed_background)
        } else {
            firstState = BottomSheetBehavior.STATE_COLLAPSED
            setBackgroundResource(R.drawable.mapp_bottomsheet_opened_background)
            // Children shifted up into the top padding stay visible only because clipping to
            // padding is turned off.
            clipToPadding = false
        }
        // Example: a minimum area of 48 px and a grip 12 px high give a padding of 18 and an area
        // of 48; a 13 px grip gives 17 and 47, because the division truncates.
        gripPadding = (minGripAreaHeight - (gripDrawable?.intrinsicHeight ?: 0)) / 2
        gripArea = gripPadding * 2 + (gripDrawable?.intrinsicHeight ?: 0)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is SavedState) {
            // Landscape always starts expanded, so the restored state is kept aside instead of
            // overriding firstState.
            if (isLandscape) {
                portraitFirstState = state.state
            } else {
                firstState = state.state
            }
            isCollapseEnabled = state.isCollapseEnabled
            Timber.i("onRestoreInstanceState firstState=$firstState portraitFirstState=$portraitFirstState isCollapseEnabled=${state.isCollapseEnabled}")
            super.onRestoreInstanceState(state.superState)
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        return SavedState(superState).also {
            if (isLandscape) {
                it.state = portraitFirstState ?: BottomSheetBehavior.STATE_COLLAPSED
            } else {
                it.state = bottomSheetState ?: BottomSheetBehavior.STATE_COLLAPSED
            }
            it.isCollapseEnabled = isCollapseEnabled ?: true
            Timber.i("onSaveInstanceState ${it.state}")
        }
    }

    /**
     * Insets are cached so that invalidatePaddingTop, and through it the top padding, can fall
     * back to the top system inset when there is no visible anchor view.
     */
    override fun dispatchApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        if (windowInsets == null || windowInsets != insets) {
            Timber.v("dispatchApplyWindowInsets $insets")
            windowInsets = insets
            invalidatePaddingTop()
        }
        return super.dispatchApplyWindowInsets(insets)
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        Timber.i("onFinishInflate parent=$parent")
        if (firstViewResId != -1) {
            firstView = findViewById(firstViewResId)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Timber.i("onAttachedToWindow parent=$parent firstState=$firstState callback=$callback")

        if (isInEditMode) return

        // from() throws unless this view's layout params are CoordinatorLayout params carrying a
        // BottomSheetBehavior.
        val bottomSheetBehavior = BottomSheetBehavior.from(this)

        if (!isLandscape) {
            bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback)
        } else {
            bottomSheetBehavior.isHideable = false
        }

        bottomSheetBehavior.state = firstState
        this.bottomSheetBehavior = bottomSheetBehavior
        // Applies a collapse flag that was stored before the behavior existed, for example after a
        // state restore.
        isCollapseEnabled?.let { setCollapseEnabled(it) }
    }

    override fun onLayout(
        changed: Boolean, left: Int, top: Int, right: Int, bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)

        // Grip bounds, the captured first-view padding and the top padding are only worth
        // recomputing when the layout bounds changed.
        if (!changed) {
            return
        }
        Timber.i("onLayout")

        gripDrawable?.apply {
            val gripLeft = (right - left - intrinsicWidth) / 2
            val gripRight = gripLeft + intrinsicWidth
            // Bounds are in the view's local coordinates, so the position in the parent is not
            // added.
            setBounds(gripLeft, gripPadding, gripRight, intrinsicHeight + gripPadding)
        }
        // Read before invalidatePaddingTop, so the translation computed later uses this layout's
        // value.
        firstView?.apply {
            firstViewPaddingTop = paddingTop
        }
        if (anchorView != null || firstView != null) {
            invalidatePaddingTop()
        }
        if (isFirstLayout) {
            isFirstLayout = false
            onFirstLayout()
        }
    }


    /**
     * Runs once, after the first changed layout, when measuredHeight is known.
     */
    private fun onFirstLayout() {
        Timber.d("onFirstLayout")
        if (isLandscape) {
            bottomSheetBehavior?.apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                // A peek height equal to the full height makes the collapsed sheet look the same
                // as the expanded one.
                peekHeight = measuredHeight
            }
        } else {
            // Fixes the portrait height at the first measured value, so later content changes do
            // not resize the sheet.
            layoutParams.height = measuredHeight
        }

        // Keeps the top padding in step whenever the anchor view is laid out again.
        anchorView?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            invalidatePaddingTop()
        }

        invalidateBottomSheet()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        gripDrawable?.draw(canvas)
    }


    private fun invalidatePaddingTop() {
        Timber.d("invalidatePaddingTop ${anchorView?.measuredHeight} ?: ${windowInsets?.systemWindowInsetTop} (paddingTop=$paddingTop)")
        // The height of an anchor that is not GONE wins, then the top system inset, then 0;
        // returning early when nothing changed avoids a needless padding update and relayout.
        val paddingTop = (anchorView?.takeIf { it.visibility != View.GONE }?.measuredHeight
            ?: (windowInsets?.systemWindowInsetTop ?: 0))
        if (paddingTop == this.paddingTop) return
        setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom)
    }

    private fun invalidateBottomSheet() {
        // Only the two resting states map to an offset; other states leave the children where they
        // are.
        when (bottomSheetBehavior?.state) {
            BottomSheetBehavior.STATE_COLLAPSED -> {
                invalidateBottomSheet(0f, true)
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                invalidateBottomSheet(1f, true)
            }
        }
    }

    private fun invalidateBottomSheet(slideOffset: Float, requestLayout: Boolean = false) {
        val inverseSlideOffset = (1 - slideOffset)
        gripDrawable?.apply {
            // Example: an offset of 0.25 gives an alpha of 191, so the grip is fully shown when
            // collapsed and invisible when expanded.
            alpha = (255 * inverseSlideOffset).roundToInt()
            bounds.apply {
                postInvalidate(left, top, right, bottom)
            }
        }
        elevation = bottomSheetInitialElevation * inverseSlideOffset

        // Example: paddingTop 80, gripArea 48 and first-view padding 16 give a cap of 48; offsets
        // 0, 0.5 and 1 shift the children up by 48, 24 and 0.
        val translation = ((paddingTop - gripArea + firstViewPaddingTop).coerceAtLeast(0)
            .toFloat().coerceAtMost(
                (paddingTop - gripArea) * inverseSlideOffset
                        + firstViewPaddingTop * inverseSlideOffset
            ))

        for (i in 0 until childCount) {
            getChildAt(i).apply {
                setTranslationY(-translation)
                if (requestLayout) {
                    requestLayout()
                }
            }
        }
    }


    /**
     * The flag is stored even while no behavior exists yet, and it only reaches a behavior that is
     * a DeactivableBottomSheetBehavior.
     */
    fun setCollapseEnabled(enabled: Boolean) {
        Timber.d("setCollapseEnabled $enabled $bottomSheetBehavior")
        isCollapseEnabled = enabled
        (bottomSheetBehavior as? DeactivableBottomSheetBehavior)?.isEnabled = enabled
    }

    abstract class Callback

    /**
     * Parcels the sheet state as an int and the collapse flag as one byte, 1 meaning true, reading
     * them back in the same order.
     */
    private class SavedState : BaseSavedState {

        var state: Int = -1
        var isCollapseEnabled: Boolean = true

        constructor(superState: Parcelable?) : super(superState)

        private constructor(`in`: Parcel) : super(`in`) {
            state = `in`.readInt()
            isCollapseEnabled = `in`.readByte() == 1.toByte()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(state)
            out.writeByte((if (isCollapseEnabled) 1 else 0).toByte())
        }

        companion object {

            @Suppress("UNUSED")
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {

                override fun createFromParcel(source: Parcel): SavedState? {
                    return SavedState(source)
                }

                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }
}
