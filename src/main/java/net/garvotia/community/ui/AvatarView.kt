/*
 * Shows an avatar image over a tinted background and can draw a ring around it. The init block
 * reads the styled attributes once, sets up both ring paints, wraps the background in an inset,
 * and then shows avatar 0. setAvatar picks the image and the tint by index from two resource
 * arrays. onSizeChanged fits the ring to the view and builds its gradient. onDraw draws a full
 * background ring and then an arc from startAngle across sweepAngle. start and stop drive
 * sweepAngle through an ObjectAnimator, and each value it sets redraws the view.
 */
package net.garvotia.community.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.util.Property
import android.view.animation.DecelerateInterpolator

import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatImageView

import net.garvotia.R

class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    companion object

    /**
     * Gives ObjectAnimator a typed accessor for sweepAngle. Setting through it goes via the
     * property setter, so each animation frame invalidates the view.
     */
    private val sweepAngleProperty = object : Property<AvatarView, Float>(Float::class.java, "sweepAngle") {
        override fun get(obj: AvatarView) = obj.sweepAngle
        override fun set(obj: AvatarView, value: Float) {
            obj.sweepAngle = value
        }
    }
    private val startAngleProperty = object : Property<AvatarView, Float>(Float::class.java, "startAngle") {
        override fun get(obj: AvatarView) = obj.startAngle
        override fun set(obj: AvatarView, value: Float) {
            obj.startAngle = value
        }
    }

    /**
     * animateAngle cancels both animators before it starts a new one. Because of this, at most one
     * animation started here runs at a time.
     */
    private var startAnimator: ObjectAnimator? = null
    private var sweepAnimator: ObjectAnimator? = null

    /**
     * The current sweep angle in degrees. Use [animateAngle] to change!
     */
    @set:Keep
    @get:Keep
    var sweepAngle = 360f
        set(value) {
            // Invalidate so that the next onDraw uses the new arc length.
            field = value
            invalidate()
        }

    /**
     * Canvas arcs measure 0 degrees at three o'clock and turn clockwise, so -90 starts the arc at
     * twelve o'clock.
     */
    @set:Keep
    @get:Keep
    var startAngle = -90f
        set(value) {
            field = value
            invalidate()
        }

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val progressBounds = RectF()
    private val bounds = RectF()

    /**
     * setAvatar uses the same index into both arrays, so the two resource arrays are expected to
     * line up entry for entry.
     */
    private var avatarIndex: Int = 0
    private var avatarResIds = loadAvatarResIds(context)
    private var avatarTints = loadAvatarTints(context)

    private var strokePadding: Float = 0f
    private var strokeColorBackground: Int = -0xff01
    private var strokeColorFrom: Int = -0xff01
    private var strokeColorTo: Int = -0xff01
    var isStrokeVisible: Boolean = false
    private var strokeWidth: Float = 0f

    private val innerBackground: Drawable

    /**
     * The attributes are read before the paints are set up, because both paints use strokeWidth.
     */
    init {
        context.obtainStyledAttributes(attrs, R.styleable.AvatarView, defStyleAttr, 0).apply {
            strokePadding = getDimension(R.styleable.AvatarView_av_stroke_padding, 0f)
            strokeColorBackground = getColor(R.styleable.AvatarView_av_stroke_color_background, -0xff01)
            strokeColorFrom = getColor(R.styleable.AvatarView_av_stroke_color_from, -0xff01)
            strokeColorTo = getColor(R.styleable.AvatarView_av_stroke_color_to, -0xff01)
            isStrokeVisible = getBoolean(R.styleable.AvatarView_av_stroke_visible, false)
            // When the attribute is absent, the stroke width falls back to 2 pixels.
            strokeWidth = getDimension(R.styleable.AvatarView_av_stroke_width, 2f)
        }.recycle()

        // Setup the progress paint with passed attributes.
        progressPaint.strokeWidth = strokeWidth
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeCap = Paint.Cap.ROUND

        // Setup the background paint.
        backgroundPaint.color = strokeColorBackground
        backgroundPaint.strokeWidth = strokeWidth
        backgroundPaint.style = Paint.Style.STROKE

        // Setup the padding.
        innerBackground = background.mutate()
        // strokePadding is truncated to whole pixels, so 6.7 becomes 6. The tinted area then
        // shrinks away from the edge where the ring is drawn.
        background = InsetDrawable(innerBackground, strokePadding.toInt())

        // Preview progress value.
        if (isInEditMode) {
            // In the layout editor only, the preview shows three quarters of the ring.
            sweepAngle = 270f
        }
        // This must run after innerBackground is assigned, because setAvatar tints it. The
        // resource arrays must have at least one entry.
        setAvatar(0)
    }

    /**
     * Starts the loading animation.
     */
    fun start() {
        // Animates the sweep towards a full 360 degrees over 1600 ms, starting from whatever
        // sweepAngle currently is.
        animateAngle(360f, 1600)
        isActivated = false
    }

    /**
     * Stops the loading animation.
     */
    fun stop() {
        // Both animators are cleared after cancelling, so a later start builds fresh ones.
        sweepAnimator?.cancel()
        startAnimator?.cancel()
        sweepAnimator = null
        startAnimator = null
    }

    private fun animateAngle(to: Float, duration: Long) {
        sweepAnimator?.cancel()
        startAnimator?.cancel()
        sweepAnimator = ObjectAnimator.ofFloat(
            this,
            sweepAngleProperty,
            sweepAngle,
            to
        ).apply {
            // With the decelerating interpolator, the arc grows quickly at first and then slows as
            // it nears the target.
            interpolator = DecelerateInterpolator()
            this.duration = duration
            start()
        }
    }

    fun setAvatar(index: Int) {
        avatarIndex = index
        // The index is not checked, so an index outside either array throws.
        setImageResource(avatarResIds[avatarIndex])
        innerBackground.setTint(avatarTints[avatarIndex])
    }

    private fun loadAvatarResIds(context: Context): IntArray {
        val typedArray = context.resources.obtainTypedArray(R.array.avatars)
        val avatarResIds = IntArray(typedArray.length())
        (0 until typedArray.length()).forEach { i ->
            avatarResIds[i] = typedArray.getResourceId(i, 0)
        }
        typedArray.recycle()
        return avatarResIds
    }

    private fun loadAvatarTints(context: Context): IntArray {
        val typedArray = context.resources.obtainTypedArray(R.array.avatar_tints)
        val avatarTints = IntArray(typedArray.length())
        (0 until typedArray.length()).forEach { i ->
            avatarTints[i] = typedArray.getColor(i, 0)
        }
        typedArray.recycle()
        return avatarTints
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // This is Kotlin's indexed set operator on RectF, and it means set(0, 0, w, h).
        bounds[0f, 0f, w.toFloat()] = h.toFloat()
        progressBounds.set(bounds)
        // The rectangle is inset by half the stroke so that the whole ring stays inside the view.
        // For example, a 100 px view with a 4 px stroke gives a 2..98 box, and the stroke covers
        // 0..100.
        progressBounds.inset(
            progressPaint.strokeWidth / 2f,
            progressPaint.strokeWidth / 2f
        )

        // The gradient runs from the top-left corner to the point (measuredHeight, measuredWidth),
        // and it is rebuilt on every size change.
        progressPaint.shader = LinearGradient(
            0F, 0F,
            measuredHeight.toFloat(), measuredWidth.toFloat(),
            strokeColorFrom,
            strokeColorTo,
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The rings are drawn after super.onDraw, so they appear over the image.
        if (isStrokeVisible) {
            canvas.drawArc(progressBounds, 0f, 360f, false, backgroundPaint)
            canvas.drawArc(
                progressBounds,
                startAngle,
                sweepAngle,
                false,
                progressPaint
            )
        }
    }
}
