/*
 * Renders map marker bitmaps in two forms: a small round dot drawn by the subclass, and an
 * expanded marker with a nine-patch bubble above that same dot. The bubble holds a title, an
 * optional icon and a subclass-drawn content line. createMarker measures the title, content and
 * icon and sizes the bitmap from them. It then draws the dot, bubble, icon, title and content in
 * that order, and returns anchor fractions pointing at the dot's center. Every call reuses and
 * overwrites the same Rect, RectF and paint fields, so calls on one instance must not overlap.
 */
package net.garvotia.home.ui.map.builder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import kotlin.math.roundToInt

import net.garvotia.R

abstract class MarkerBuilder<ITEM, CONTENT>(_context: Context) {

    /**
     * Keeps the application context, so the builder does not hold on to the context passed in.
     */
    protected val context = _context.applicationContext
    private val titleTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    private val backgroundPadding = Rect()
    private val textPaint = TextPaint()
    private val markerBounds = RectF()
    private val contentBounds = RectF()
    private val titleBounds = Rect()
    private val iconBounds = Rect()
    private val backgroundBounds = Rect()
    private val textBounds = Rect()
    private val density = _context.resources.displayMetrics.density
    private val scaledDensity = _context.resources.displayMetrics.scaledDensity
    /**
     * 8 dp in pixels; it separates the title from the content and the title from the icon.
     */
    private val padding = getDensitySize(8)

    /**
     * Starts at 160 dp, and content may use that minus two paddings; setting contentMaxWidth
     * recomputes both values.
     */
    private var scaledMaxWidth = getDensitySize(160)
    protected val scaledRadius = getDensitySize(8).toFloat()
    protected val scaledRadiusBorder = getDensitySize(2).toFloat()
    private var scaledContentMaxWidth = scaledMaxWidth - padding * 2
    /**
     * Two paddings wide; also used as the minimum height of the bubble part.
     */
    private val scaledMinWidth = padding * 2
    /**
     * A square of twice the radius holding the dot; createDefaultMarker uses it as the whole
     * bitmap, and createMarker reserves it at the bottom.
     */
    private val defaultMarkerBounds = RectF(
        0f, 0f,
        scaledRadius * 2f, scaledRadius * 2f
    )

    private val background = ContextCompat.getDrawable(_context, R.drawable.marker_stop_tips) as NinePatchDrawable

    /**
     * Exposes the theme's primary text color so subclasses can give their own paints the same
     * color.
     */
    protected val textColor: Int
        get() = textPaint.color

    init {
        // Reads the nine-patch's padding once; it frames the title, content and icon inside the
        // bubble.
        background.getPadding(backgroundPadding)
        textPaint.apply {
            isAntiAlias = true
            typeface = titleTypeface
            color = getPrimaryTextColor(_context)
            textSize = 14f * scaledDensity
        }
    }

    /**
     * Resolves textColorPrimary through the theme, following references, then loads the color from
     * the resulting resource id.
     */
    private fun getPrimaryTextColor(context: Context): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
        return typedValue.resourceId.let {
            ContextCompat.getColor(context, it)
        }
    }

    protected var contentMaxWidth : Int get() = scaledContentMaxWidth
        set(value) {
            scaledContentMaxWidth = value
            scaledMaxWidth = value + backgroundPadding.left + backgroundPadding.right
        }

    protected fun getDensitySize(sizeDp: Int): Int {
        // For example, 8 dp at density 2.625 gives 21 px after rounding.
        return (sizeDp * density).roundToInt()
    }

    protected fun getScaledSize(sizeSp: Float): Float {
        return sizeSp * scaledDensity
    }


    /**
     * The bitmap is exactly the dot's square, and the 0.5, 0.5 anchor puts the dot's center on the
     * map position.
     */
    fun createDefaultMarker(item: ITEM?, content: CONTENT?): MarkerResult {
        val defaultBitmap = Bitmap.createBitmap(
            defaultMarkerBounds.width().toInt(),
            defaultMarkerBounds.height().toInt(),
            Bitmap.Config.ARGB_4444
        )

        val defaultCanvas = Canvas(defaultBitmap)
        drawDefaultContent(item, content, defaultCanvas, defaultMarkerBounds)

        return MarkerResult(defaultBitmap, 0.5f, 0.5f)
    }

    protected fun getTitleBounds(title: String?, item: ITEM?, content: CONTENT?, textPaint: Paint, bounds: Rect) {
        getTextBounds(title, textBounds, textPaint)
        bounds.set(textBounds)
    }

    protected open fun getIcon(item: ITEM?, content: CONTENT?): Drawable? {
        return null
    }

    /**
     * Leaves the bounds empty when getIcon returns null, which createMarker reads as no icon;
     * otherwise uses the icon's intrinsic size.
     */
    protected fun getIconBounds(item: ITEM?, content: CONTENT?, bounds: Rect) {
        getIcon(item, content)?.let { icon ->
            bounds.set(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
        }
    }

    fun createMarker(title: String?, item: ITEM?, content: CONTENT?): MarkerResult {

        titleBounds.setEmpty()
        getTitleBounds(title, item, content, textPaint, titleBounds)

        // Content is measured only when there is a title, so a marker without a title also has no
        // content line.
        contentBounds.setEmpty()
        if (!titleBounds.isEmpty) {
            getContentBounds(item, content, contentBounds)
        }

        iconBounds.setEmpty()
        getIconBounds(item, content, iconBounds)

        val hasTitle = !titleBounds.isEmpty
        val hasContent = !contentBounds.isEmpty
        val hasIcon = !iconBounds.isEmpty


        // Height is the bubble padding, plus the gap when there are both a title and content, plus
        // the larger of title-plus-content height and icon height. That total is raised to at
        // least scaledMinWidth, then the dot's height is added. At density 1, paddings of 4 and 4,
        // a 20 px title and 18 px content give 8 + 8 + 38 + 16 = 70.
        var markerHeight = backgroundPadding.top + backgroundPadding.bottom
        if (hasContent && hasTitle) {
            markerHeight += padding
        }
        markerHeight += (titleBounds.height() + contentBounds.height()).coerceAtLeast(
            if (hasIcon) iconBounds.height().toFloat() else 0f
        ).roundToInt()
        markerHeight = markerHeight.coerceAtLeast(scaledMinWidth)
        markerHeight += defaultMarkerBounds.height().toInt()

        var markerWidth = backgroundPadding.left + backgroundPadding.right
        if (hasIcon && hasTitle) {
            markerWidth += padding
        }
        // Width takes the wider of title and content, each plus the icon width when there is one,
        // then is clamped between scaledMinWidth and scaledMaxWidth.
        markerWidth += (titleBounds.width() + (if (hasIcon) iconBounds.width() else 0)).toFloat()
            .coerceAtLeast(contentBounds.width() + (if (hasIcon) iconBounds.width() else 0))
            .roundToInt()
        markerWidth = markerWidth
            .coerceAtMost(scaledMaxWidth)
            .coerceAtLeast(scaledMinWidth)

        val bitmap = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)

        markerBounds.set(0f, 0f, markerWidth.toFloat(), markerHeight.toFloat())

        canvas.save()
        // Moves the origin to the strip reserved at the bottom so the dot is drawn under the
        // bubble; restore undoes the move before the bubble is drawn.
        canvas.translate(0f, markerHeight.toFloat() - defaultMarkerBounds.height())
        drawDefaultContent(item, content, canvas, defaultMarkerBounds)
        canvas.restore()

        // For a fresh bitmap canvas the clip is the whole bitmap; removing the dot's height leaves
        // the bubble area above it.
        backgroundBounds.set(canvas.clipBounds)
        backgroundBounds.bottom -= defaultMarkerBounds.height().toInt()
        background.bounds = backgroundBounds
        background.draw(canvas)

        if (hasTitle) {
            titleBounds.offset(backgroundPadding.left, backgroundPadding.top)
            if (hasIcon) {
                // Narrows the title area so ellipsizing stops before the icon and the gap in front
                // of it.
                titleBounds.right = backgroundBounds.right - backgroundPadding.right - iconBounds.width() - padding
            }
        }

        if (hasIcon) {
            if (hasTitle) {
                // With a title, the icon sits against the right padding, otherwise against the
                // left padding; both cases center it vertically in the bubble.
                iconBounds.offset(
                    backgroundBounds.right - backgroundPadding.right - iconBounds.width(),
                    backgroundBounds.top + (backgroundBounds.height() - iconBounds.height()) / 2
                )
            } else {
                iconBounds.offset(
                    backgroundPadding.left,
                    backgroundBounds.top + (backgroundBounds.height() - iconBounds.height()) / 2
                )
            }
        }

        // Content starts under the title, then moves down by the padding gap when a title exists.
        contentBounds.offset(
            backgroundPadding.left.toFloat(),
            titleBounds.bottom.toFloat()
        )

        if (hasTitle) {
            contentBounds.offset(0f, padding.toFloat())
        }

        drawIcon(item, content, canvas, iconBounds)
        if (hasTitle) {
            drawTitle(title, item, content, canvas, titleBounds)
            drawDetailedContent(item, content, canvas, contentBounds)
        }

        // The dot sits at the bitmap's bottom left, so these fractions place the anchor on its
        // center; a 100 by 70 bitmap with a 16 px dot gives 0.08 and about 0.886.
        val alignmentX = defaultMarkerBounds.width() / 2f / markerBounds.width()
        val alignmentY = 1f - defaultMarkerBounds.height() / 2f / markerBounds.height()

        return MarkerResult(bitmap, alignmentX, alignmentY)
    }

    protected fun drawIcon(item: ITEM?, content: CONTENT?, canvas: Canvas?, rect: Rect?) {
        getIcon(item, content)?.let { icon ->
            icon.bounds = rect!!
            icon.draw(canvas!!)
        }
    }

    protected fun drawTitle(title: String?, item: ITEM?, content: CONTENT?, canvas: Canvas, bounds: Rect) {
        drawText(canvas, title, bounds, textPaint)
    }

    protected fun drawText(canvas: Canvas, text: String?, bounds: Rect, textPaint: TextPaint) {
        // Overwrites the paint's size with 14 sp, so the subclass paints are also drawn at this
        // size.
        textPaint.textSize = 14f * scaledDensity

        // Text wider than the bounds is cut at the end with an ellipsis.
        val title = TextUtils.ellipsize(
            text,
            textPaint,
            (bounds.width() + 1).toFloat(),
            TextUtils.TruncateAt.END
        )

        // x works out to the left edge and y to the bottom edge, which becomes the baseline.
        // Measured heights cover only the glyphs above the baseline, so the text stays inside the
        // box.
        val x = bounds.centerX() - bounds.width() / 2f
        val y = bounds.centerY() + bounds.height() / 2f

        canvas.drawText(title.toString(), x, y, textPaint)
    }

    protected abstract fun drawDefaultContent(item: ITEM?, content: CONTENT?, canvas: Canvas, bounds: RectF)

    protected abstract fun drawDetailedContent(item: ITEM?, content: CONTENT?, canvas: Canvas, bounds: RectF)

    protected abstract fun getContentBounds(item: ITEM?, content: CONTENT?, bounds: RectF)

    protected fun getTextBounds(text: String?, bounds: Rect, textPaint: Paint) {
        if (TextUtils.isEmpty(text)) {
            bounds.setEmpty()
        } else {
            // Sets 14 sp on the given paint before measuring, matching the size drawText uses.
            textPaint.textSize = getScaledSize(14f)
            textPaint.getTextBounds(text!!, 0, text.length, bounds)
            val boundsHeight = bounds.height()
            val boundsWidth = Math.ceil(textPaint.measureText(text).toDouble()).toInt()
            // Height becomes the part of the glyphs above the baseline: with top -10 and bottom 3,
            // 13 minus 3 gives 10. Width is the advance width rounded up and capped at
            // scaledContentMaxWidth.
            bounds.set(0, 0, boundsWidth.coerceAtMost(scaledContentMaxWidth), boundsHeight - bounds.bottom)
        }
    }

    companion object

    class MarkerResult(
        bitmap: Bitmap,
        val alignmentX: Float,
        val alignmentY: Float,
    ) {
        /**
         * The descriptor is built as soon as the result is created, from the bitmap passed in.
         */
        val bitmapDescriptor: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
