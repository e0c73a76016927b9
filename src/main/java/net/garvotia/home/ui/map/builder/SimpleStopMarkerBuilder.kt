/*
 * Builds stop markers from a stop bitmap and an optional Alert. drawDefaultContent centers a
 * bitmap that the caller-supplied factory makes for each stop. The Alert's tag supplies both the
 * detailed label (its title string) and the icon. init loads five tag drawables once and maps
 * every known tag id to one of them. getIcon tints the matched drawable and falls back to the
 * superclass when there is no tag or no mapping. With no alert or no tag, the content bounds are
 * empty and no label is drawn.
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
import android.text.TextPaint

import androidx.collection.SparseArrayCompat
import androidx.core.content.ContextCompat

import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.stops.data.model.Stop

class SimpleStopMarkerBuilder(context: Context,
                              private val iconMarkerFactory: (Stop) -> Bitmap)
    : MarkerBuilder<Stop, Alert>(context) {

    /**
     * Keyed by tag id. Several ids share one Drawable instance, for example all three crowd
     * levels.
     */
    private val tagIcons = HashMap<Byte, Drawable>()
    private val textBounds = Rect()
    private val tempRect = Rect()

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textSize = getScaledSize(12f)
    }.apply {
        color = this@SimpleStopMarkerBuilder.textColor
        isFakeBoldText = false
    }

    init {
        // The !! makes construction throw if any of these drawables cannot be loaded.
        val crowdIcon = ContextCompat.getDrawable(context, R.drawable.ic_traffic_tag_crowd)!!
        val delayIcon = ContextCompat.getDrawable(context, R.drawable.ic_traffic_tag_delay)!!
        val incidentIcon = ContextCompat.getDrawable(context, R.drawable.ic_traffic_tag_incident)!!
        val rerouteIcon = ContextCompat.getDrawable(context, R.drawable.ic_traffic_tag_reroute)!!
        val miscIcon = ContextCompat.getDrawable(context, R.drawable.ic_traffic_tag_misc)!!

        tagIcons.apply {
            put(Alert.Tag.CROWD_HEAVY.id, crowdIcon)
            put(Alert.Tag.CROWD_MINOR.id, crowdIcon)
            put(Alert.Tag.CROWD_LOW.id, crowdIcon)
            put(Alert.Tag.DELAY_HEAVY.id, delayIcon)
            put(Alert.Tag.DELAY_MINOR.id, delayIcon)
            put(Alert.Tag.DELAY.id, delayIcon)
            put(Alert.Tag.DELAY_ON_TIME.id, delayIcon)
            put(Alert.Tag.INCIDENT.id, incidentIcon)
            put(Alert.Tag.REROUTE.id, rerouteIcon)
            put(Alert.Tag.MISC.id, miscIcon)
        }
    }

    override fun getContentBounds(item: Stop?, info: Alert?, bounds: RectF) {
        val label = getDetailedContent(info)
        // A null label (no alert or no tag) and a blank title both give empty bounds.
        if (label.isNullOrBlank()) {
            bounds.setEmpty()
        } else {
            getTextBounds(
                text = label,
                bounds = textBounds,
                textPaint = textPaint
            )

            bounds.set(textBounds)
        }
    }

    override fun drawDetailedContent(item: Stop?, info: Alert?, canvas: Canvas, bounds: RectF) {
        // Returns without drawing when the alert has no tag, matching the empty bounds from
        // getContentBounds.
        val label = getDetailedContent(info) ?: return
        bounds.round(tempRect)
        drawText(canvas, label, tempRect, textPaint)
    }

    private fun getDetailedContent(item: Alert?): String? {
        // Yields null when the alert or its tag is null; otherwise it loads the tag's title
        // string.
        return item?.tag?.let {
            context.getString(it.titleResId)
        }
    }

    override fun getIcon(item: Stop?, info: Alert?): Drawable? {
        val tag = info?.tag ?: return super.getIcon(item, info)

        return tagIcons[tag.id]
            ?.apply { setTint(ContextCompat.getColor(context, tag.foregroundColor)) }
            ?: super.getIcon(item, info)
    }

    override fun drawDefaultContent(item: Stop?, info: Alert?, canvas: Canvas, bounds: RectF) {
        // Without a stop there is nothing to pass to the factory, so nothing is drawn.
        item ?: return
        val stopMarker = iconMarkerFactory(item)
        // Centered: in 48-pixel-wide bounds, a 32-pixel bitmap is drawn at x = (48-32)/2 = 8.
        canvas.drawBitmap(
            stopMarker,
            (bounds.width() - stopMarker.width) / 2f,
            (bounds.height() - stopMarker.height) / 2f,
            null
        )
    }

    companion object
}
