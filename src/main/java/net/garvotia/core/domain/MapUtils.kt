/*
 * Builds Google Maps marker icons by drawing onto new bitmaps and wrapping them with
 * BitmapDescriptorFactory, and fades markers by animating their alpha. The colour-only and
 * headsign overloads pass dimension resources and a white border to createMarker, which wraps the
 * two concentric circles drawn by createMarkerBitmap. Other builders draw a tinted drawable under
 * a border overlay, a round text badge styled from a style resource, density-scaled dots, or a
 * layered bus icon with an optional crowd tag in its corner. The one field is a decelerating
 * interpolator shared by both fade helpers.
 */
package net.garvotia.core.domain

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.TextPaint
import android.view.animation.DecelerateInterpolator

import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker

import kotlin.math.roundToInt

import net.garvotia.R
import net.garvotia.alerts.data.model.Alert

object MapUtils {

    /**
     * fadeInMarker and fadeMarker reuse this one instance, so every marker fade eases out along
     * the same curve.
     */
    private val sFadeInInterpolator: TimeInterpolator = DecelerateInterpolator()

    public fun fadeInMarker(marker: Marker?) {
        // ObjectAnimator finds the property by its name "alpha", so it calls the Marker's alpha
        // setter as it goes from fully transparent to opaque.
        val anim = ObjectAnimator.ofFloat(marker, "alpha", 0f, 1f)
        anim.interpolator = sFadeInInterpolator
        // The duration is in milliseconds and matches fadeMarker, so fade-ins and other fades take
        // the same time.
        anim.duration = 200
        anim.start()
    }

    /**
     * Works like fadeInMarker but between alpha values the caller chooses, for example 1f to 0f to
     * fade out. endRunnable, if given, runs after the animator ends, so a caller can remove or
     * hide the marker only once it has faded.
     */
    public fun fadeMarker(marker: Marker?, start: Float, end: Float, endRunnable: Runnable?) {
        val anim = ObjectAnimator.ofFloat(marker, "alpha", start, end)
        anim.interpolator = sFadeInInterpolator
        anim.duration = 200
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Animator also calls onAnimationEnd after a cancel, so the runnable runs whether
                // or not the fade finished.
                endRunnable?.run()
            }
        })
        anim.start()
    }

    /**
     * Tints the equipment drawable with the colour and then draws the border drawable over it
     * without a tint, so the outline keeps its own colours.
     */
    public fun createEquipmentMarker(context: Context, color: Int): BitmapDescriptor {
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_marker_equipment)!!
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        // MULTIPLY scales each channel by the colour, so white parts take the colour fully and
        // dark parts stay dark.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY)

        val border = ContextCompat.getDrawable(context, R.drawable.ic_marker_equipment_border)!!
        border.setBounds(0, 0, border.intrinsicWidth, border.intrinsicHeight)

        // The size comes from the fill drawable alone, so any part of a larger border falls
        // outside the bitmap and is clipped.
        val bitmap = Bitmap.createBitmap(
            drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_4444
        )
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        // It is drawn second so the border sits on top of the tinted fill.
        border.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Uses a white border and the standard marker dimensions, through the three-colour overload.
     */
    public fun createMarker(context: Context, color: Int): BitmapDescriptor {
        return createMarker(context, Color.WHITE, color)
    }

    public fun createMarkerBitmap(context: Context, color: Int): Bitmap {
        return createMarkerBitmap(context, Color.WHITE, color)
    }

    /**
     * Uses the standard marker size and border-width resources. The headsign variants below differ
     * only in these two resources.
     */
    public fun createMarker(context: Context, borderColor: Int, fillColor: Int): BitmapDescriptor {
        return createMarker(
            context,
            R.dimen.map_marker_width,
            R.dimen.map_marker_borderWidth,
            borderColor,
            fillColor
        )
    }

    public fun createMarkerBitmap(context: Context, borderColor: Int, fillColor: Int): Bitmap {
        return createMarkerBitmap(
            context,
            R.dimen.map_marker_width,
            R.dimen.map_marker_borderWidth,
            borderColor,
            fillColor
        )
    }

    /**
     * Draws the same white-bordered circle as createMarker, but sized by the headsign dimension
     * resources.
     */
    public fun createHeadsignMarker(context: Context, color: Int): BitmapDescriptor {
        return createMarker(
            context,
            R.dimen.map_marker_headsign_width,
            R.dimen.map_marker_headsign_borderWidth,
            Color.WHITE,
            color
        )
    }

    public fun createHeadsignMarkerBitmap(context: Context, color: Int): Bitmap {
        return createMarkerBitmap(
            context,
            R.dimen.map_marker_headsign_width,
            R.dimen.map_marker_headsign_borderWidth,
            Color.WHITE,
            color
        )
    }

    /**
     * Every circular marker overload ends here. It draws with createMarkerBitmap and wraps the
     * result for the map.
     */
    public fun createMarker(
        context: Context,
        @DimenRes sizeResId: Int,
        @DimenRes borderResId: Int,
        borderColor: Int,
        fillColor: Int
    ): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(
            createMarkerBitmap(context, sizeResId, borderResId, borderColor, fillColor)
        )
    }

    /**
     * The bitmap is a 2*pinSize square with both circles centred in it, e.g. pinSize 20 px gives a
     * 40x40 bitmap. The circle of radius pinSize is painted borderColor, then the circle of radius
     * pinSize minus the border dimension is painted fillColor over it.
     */
    public fun createMarkerBitmap(
        context: Context,
        @DimenRes sizeResId: Int,
        @DimenRes borderResId: Int,
        borderColor: Int,
        fillColor: Int
    ): Bitmap {
        val res = context.resources
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL

        val pinSize = res.getDimensionPixelSize(sizeResId)
        // Both values are whole pixels, and fillSize is the size minus the border. For example, a
        // size of 20 px and a border of 3 px give a fill radius of 17 px and leave a 3 px ring.
        val fillSize = pinSize - res.getDimensionPixelSize(borderResId)

        // Create a new Bitmap
        val bitmap = Bitmap.createBitmap(pinSize * 2, pinSize * 2, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        paint.color = borderColor
        canvas.drawCircle(pinSize.toFloat(), pinSize.toFloat(), pinSize.toFloat(), paint)
        paint.color = fillColor
        canvas.drawCircle(pinSize.toFloat(), pinSize.toFloat(), fillSize.toFloat(), paint)
        return bitmap
    }

    /**
     * Draws text centred in a round badge. Padding, shadow size and colour, background colour, and
     * a text appearance for text size and colour all come from a StopClusterMarker style.
     */
    public fun createBitmap(context: Context, text: String, @StyleRes styleRes: Int): Bitmap {
        val paint: Paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        // Reads from the given style resource, not the theme. Both typed arrays are recycled once
        // their values have been copied into locals and the paint.
        val ta = context.obtainStyledAttributes(styleRes, R.styleable.StopClusterMarker)
        val padding = ta.getDimensionPixelOffset(R.styleable.StopClusterMarker_android_padding, 0)
        val shadowSize = ta.getDimensionPixelOffset(R.styleable.StopClusterMarker_markerShadowSize, 0)
        // Magenta is used when the style sets no shadow or background colour.
        val shadowColor = ta.getColor(R.styleable.StopClusterMarker_markerShadowColor, Color.MAGENTA)
        val backgroundColor = ta.getColor(R.styleable.StopClusterMarker_markerBackgroundColor, Color.MAGENTA)

        // The typed array's indexes follow this array's order, so index 0 is textSize and index 1
        // is textColor, as read below.
        val textStyleIndexes = intArrayOf(android.R.attr.textSize, android.R.attr.textColor)
        val textTa = context.obtainStyledAttributes(ta.getResourceId(R.styleable.StopClusterMarker_android_textAppearance, 0), textStyleIndexes)
        paint.textSize = textTa.getDimension(0, -1f)
        val textColors = textTa.getColorStateList(1)
        // Only the default-state colour is used. Without a colour list, the paint keeps its
        // initial colour.
        if (textColors != null) {
            paint.color = textColors.defaultColor
        }
        textTa.recycle()
        ta.recycle()

        paint.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)

        // Computing bounds
        val textBounds = Rect()
        paint.getTextBounds(text, 0, text.length, textBounds)
        val textHeight = textBounds.height()
        val textWidth = paint.measureText(text).toInt()
        // The badge is square. For example, text 30 px wide and 12 px high with padding 10 and
        // shadow 2 gives 30 + 10 + 2 = 42 px.
        val width = maxOf(textHeight, textWidth) + padding + shadowSize
        // Reuses textBounds as the square (0, 0, width, width), so its centre is width/2 on both
        // axes and it sets the bitmap size.
        textBounds[0, 0, width] = width

        // Create a new Bitmap
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        circlePaint.style = Paint.Style.FILL
        val bitmap = Bitmap.createBitmap(textBounds.width(), textBounds.height(), Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        circlePaint.color = shadowColor
        // The shadow disc's radius is centerX, half the width, so it touches the bitmap edges. A
        // 42 px badge gives a radius of 21 px.
        canvas.drawCircle(
            textBounds.centerX().toFloat(),
            textBounds.centerY().toFloat(),
            textBounds.centerX().toFloat(),
            circlePaint
        )
        circlePaint.color = backgroundColor
        // The background disc is smaller by shadowSize, so the shadow shows as a ring that many
        // pixels wide. For example, 21 - 2 gives a 19 px disc.
        canvas.drawCircle(
            textBounds.centerX().toFloat(),
            textBounds.centerY().toFloat(),
            (textBounds.centerX() - shadowSize).toFloat(),
            circlePaint
        )
        // x moves left by half the measured text width. The baseline sits half the text-bounds
        // height below the centre, which centres the glyphs vertically.
        canvas.drawText(
            text,
            textBounds.centerX() - textWidth / 2f,
            textBounds.centerY() + textHeight / 2f,
            paint
        )
        return bitmap
    }

    /**
     * Draws a text badge with the StopClusterMapMarker style.
     */
    public fun createMarker(context: Context, text: String): BitmapDescriptor {
        val bitmap: Bitmap = createBitmap(context, text, R.style.StopClusterMapMarker)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Draws a solid dot with a radius of 5 dp rounded to pixels. At density 2.0 that is a 10 px
     * radius on a 20x20 bitmap.
     */
    public fun createDirectionDot(context: Context, fillColor: Int): BitmapDescriptor {
        val res = context.resources
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL

        val density = res.displayMetrics.density
        val pinSize = (density * 5).roundToInt()

        // Create a new Bitmap
        val bitmap = Bitmap.createBitmap(pinSize * 2, pinSize * 2, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        paint.color = fillColor
        canvas.drawCircle(pinSize.toFloat(), pinSize.toFloat(), pinSize.toFloat(), paint)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    public fun createMainMarker(context: Context, fillColor: Int, showV1Transition: Boolean = false): BitmapDescriptor {
        val res = context.resources
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL

        val density = res.displayMetrics.density
        // A white disc of 8 dp with a fillColor disc of 6 dp over it leaves a 2 dp white ring. At
        // density 3.0 that is 24 px and 18 px on a 48x48 bitmap.
        val pinSize = (8 * density).roundToInt()
        val fillSize = (density * 6).roundToInt()

        // Create a new Bitmap
        val bitmap = Bitmap.createBitmap(pinSize * 2, pinSize * 2, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)
        paint.color = Color.WHITE
        canvas.drawCircle(pinSize.toFloat(), pinSize.toFloat(), pinSize.toFloat(), paint)
        paint.color = fillColor
        canvas.drawCircle(pinSize.toFloat(), pinSize.toFloat(), fillSize.toFloat(), paint)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    public fun buildBusTrackerMarkersIcon(
        context: Context,
        @ColorInt color: Int,
        tag: Alert.Tag? = null,
        highlight: Boolean
    ): BitmapDescriptor {

        // Only the three crowd tags map to an icon. Any other tag, or null, gives 0, so no tag
        // drawable is loaded.
        @DrawableRes
        val iconRes = when (tag) {
            Alert.Tag.CROWD_LOW -> R.drawable.marker_tag_crowd_low
            Alert.Tag.CROWD_MINOR -> R.drawable.marker_tag_crowd_minor
            Alert.Tag.CROWD_HEAVY -> R.drawable.marker_tag_crowd_heavy
            else -> 0
        }
        val busTagDrawable = if (iconRes > 0) { ContextCompat.getDrawable(context, iconRes) } else { null }

        // The cast needs marker_bus_position to be a layer list with background, bus and center
        // layers. Each of these is wrapped before it is tinted.
        val busDrawable = ContextCompat.getDrawable(context, R.drawable.marker_bus_position) as LayerDrawable
        // Highlight reverses the scheme: the background and bus are white and the centre is
        // acapulco. Otherwise the background and bus take the colour and the centre is white.
        if (highlight) {
            DrawableCompat.setTint(findDrawableByLayerIdWrap(busDrawable, R.id.background), Color.WHITE)
            DrawableCompat.setTint(findDrawableByLayerIdWrap(busDrawable, R.id.bus), Color.WHITE)
            DrawableCompat.setTint(findDrawableByLayerIdWrap(busDrawable, R.id.center), ContextCompat.getColor(context, R.color.acapulco))
        } else {
            DrawableCompat.setTint(findDrawableByLayerIdWrap(busDrawable, R.id.background), color)
            DrawableCompat.setTint(findDrawableByLayerIdWrap(busDrawable, R.id.center), Color.WHITE)
            DrawableCompat.setTint(findDrawableByLayerIdWrap(busDrawable, R.id.bus), color)
        }

        val busTagSize = busTagDrawable?.intrinsicWidth ?: 0
        // The canvas grows by a quarter of the tag width, so the tag sticks out past the bus icon.
        // A 48 px bus with a 24 px tag gives 54 px; with no tag it stays 48 px.
        val size = busDrawable.intrinsicWidth + busTagSize / 4
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // The bus is drawn at the top-left at its intrinsic width on both sides, which leaves the
        // extra margin at the right and bottom.
        busDrawable.setBounds(0, 0, busDrawable.intrinsicWidth, busDrawable.intrinsicWidth)
        busDrawable.draw(canvas)

        busTagDrawable?.let {
            // The tag is anchored to the bottom-right corner at its intrinsic size, so it covers
            // part of the bus icon.
            it.setBounds(bitmap.width - it.intrinsicWidth, bitmap.height - it.intrinsicHeight, bitmap.width, bitmap.height)
            it.draw(canvas)
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Wraps one layer of the layer list so that DrawableCompat.setTint can tint it.
     */
    private fun findDrawableByLayerIdWrap(drawable: LayerDrawable, @IdRes layerId: Int): Drawable {
        return DrawableCompat.wrap(drawable.findDrawableByLayerId(layerId))
    }

}
