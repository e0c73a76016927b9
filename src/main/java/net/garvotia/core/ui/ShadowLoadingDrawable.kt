/*
 * Shows a pulsing placeholder over views while their content loads. A drawable animates its fill
 * color back and forth between two colors and paints a rounded rectangle over its bounds, or an
 * oval for ImageViews. The companion's setLoading walks a view tree, tags the root with
 * R.id.shadowLoading and puts one started drawable on each leaf view. setLoaded checks and flips
 * that tag, cancels the animators and removes the drawables, so repeated calls do no double work.
 */
package net.garvotia.core.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.elevation.SurfaceColors
import net.garvotia.R

/**
 * Colors left null are derived from the view's elevation through the Material surface palette;
 * useCircle selects an oval instead of a rounded rectangle.
 */
class ShadowLoadingDrawable(
    view: View,
    fromColor: Int? = null,
    toColor: Int? = null,
    private val useCircle: Boolean = false
) : Drawable() {
    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bounds: RectF = RectF()
    private val cornerRadius =
        view.context.resources.getDimension(R.dimen.shadowLoading_cornerRadius)
    private val evaluator = ArgbEvaluator()
    /**
     * Elevation is raised to at least 2dp in pixels, then doubled: at density 3 with zero
     * elevation that is 6 * 2 = 12.
     */
    private val resolvedFromColor = fromColor ?: SurfaceColors.getColorForElevation(
        view.context,
        view.elevation.coerceAtLeast(2 * view.context.resources.displayMetrics.density) * 2
    )
    /**
     * Same rule with a 4dp floor and a factor of four, so at density 3 and zero elevation the end
     * color comes from 12 * 4 = 48, a higher elevation than the start color.
     */
    private val resolvedToColor = toColor ?: SurfaceColors.getColorForElevation(
        view.context,
        view.elevation.coerceAtLeast(4 * view.context.resources.displayMetrics.density) * 4
    )
    /**
     * Runs from 0 to 1 in one second and back again, forever; each frame interpolates the paint
     * color between the two resolved colors and redraws.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE

        addUpdateListener {
            val fraction = it.animatedFraction
            paint.color = evaluator.evaluate(fraction, resolvedFromColor, resolvedToColor) as Int
            invalidateSelf()
        }
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int = PixelFormat.OPAQUE

    fun start() {
        animator.start()
    }

    /**
     * Starts the cycle at fraction position / duration, so duration 1000 and position 250 start at
     * 0.25. Below API 22, where setCurrentFraction does not exist, the cycle starts from its
     * beginning.
     */
    fun start(duration: Int, position: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            animator.setCurrentFraction(position.toFloat() / duration.toFloat())
        }
        animator.start()
    }

    fun stop() {
        // Cancelling is what ends the infinite repeat; without it the animator keeps invalidating
        // the drawable.
        animator.cancel()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        this.bounds.set(bounds)
    }

    override fun draw(canvas: Canvas) {
        if (useCircle) {
            canvas.drawOval(bounds, paint)
        } else {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        }
    }

    companion object {
        fun setLoading(
            holder: RecyclerView.ViewHolder,
            duration: Int,
            position: Int,
            fromColor: Int? = null,
            toColor: Int? = null,
        ) {
            // Throws ClassCastException if the item view is not a ViewGroup. The tag keeps a
            // rebound holder that is still loading from getting fresh drawables.
            val group = holder.itemView as ViewGroup
            if (group.getTag(R.id.shadowLoading) != true) {
                group.setTag(R.id.shadowLoading, true)
                setLoading(group, duration, position, fromColor, toColor)
            }
        }

        fun setLoading(view: View, fromColor: Int? = null, toColor: Int? = null) {
            if (view.getTag(R.id.shadowLoading) != true) {
                view.setTag(R.id.shadowLoading, true)
                setLoadingInner(view, 0, 0, fromColor, toColor)
            }
        }

        /**
         * The group's tag is set here, but the drawables go only on its leaf descendants, never on
         * the group itself.
         */
        fun setLoading(view: ViewGroup, fromColor: Int? = null, toColor: Int? = null) {
            if (view.getTag(R.id.shadowLoading) != true) {
                view.setTag(R.id.shadowLoading, true)
                setLoading(view, 0, 0, fromColor, toColor)
            }
        }

        private fun setLoading(group: ViewGroup, duration: Int, position: Int, fromColor: Int?, toColor: Int?) {
            val count = group.childCount
            for (index in 0 until count) {
                val child = group.getChildAt(index)
                if (child is ViewGroup) {
                    // Nested groups get null colors, so their leaves fall back to the
                    // elevation-derived defaults.
                    setLoading(child, duration, position, null, null)
                } else {
                    setLoadingInner(child, duration, position, fromColor, toColor)
                }
            }
        }

        // View foreground is only available from API 23, older versions use the background
        private fun setLoadingInner(view: View, duration: Int, position: Int, fromColor: Int?, toColor: Int?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // ImageViews get the oval shape; the new drawable replaces whatever foreground or
                // background was set.
                view.foreground = ShadowLoadingDrawable(view, fromColor, toColor, view is ImageView)
                    .apply { start(duration, position) }
            } else {
                view.background = ShadowLoadingDrawable(view, fromColor, toColor, view is ImageView)
                    .apply { start(duration, position) }
            }
        }

        @JvmStatic
        fun setLoaded(holder: RecyclerView.ViewHolder) {
            setLoaded(holder.itemView as ViewGroup)
        }

        /**
         * Any group whose tag is not false is cleared, including one never tagged; only the root's
         * tag changes, and nested groups are walked without tag checks.
         */
        @JvmStatic
        fun setLoaded(viewGroup: ViewGroup) {
            // setLoaded clears the non-group children at every level of the tree.
            if (viewGroup.getTag(R.id.shadowLoading) != false) {
                viewGroup.setTag(R.id.shadowLoading, false)

                val count = viewGroup.childCount
                for (index in 0 until count) {
                    val child = viewGroup.getChildAt(index)
                    if (child !is ViewGroup) {
                        setLoadedInner(child)
                    } else {
                        setLoadedChildren(child)
                    }
                }
            }
        }

        private fun setLoadedChildren(group: ViewGroup) {
            for (index in 0 until group.childCount) {
                val child = group.getChildAt(index)
                if (child is ViewGroup) setLoadedChildren(child) else setLoadedInner(child)
            }
        }

        @JvmStatic
        fun setLoaded(view: View) {
            if (view.getTag(R.id.shadowLoading) != false) {
                view.setTag(R.id.shadowLoading, false)
                setLoadedInner(view)
            }
        }

        /**
         * Stops the animator before detaching the drawable, and empties the slot even if it holds
         * some other drawable.
         */
        private fun setLoadedInner(view: View) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (view.foreground as? ShadowLoadingDrawable)?.stop()
                view.foreground = null
            } else {
                (view.background as? ShadowLoadingDrawable)?.stop()
                view.background = null
            }
        }
    }
}
