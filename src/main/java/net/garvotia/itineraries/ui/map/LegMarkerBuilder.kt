/*
 * Draws the marker bitmap for a stop leg: intermediate stops get the plain marker and other stops
 * the headsign marker, both in the leg's color and centred in the given bounds.
 */
package net.garvotia.itineraries.ui.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF

import net.garvotia.core.domain.MapUtils
import net.garvotia.home.ui.map.builder.MarkerBuilder
import net.garvotia.itineraries.data.model.LegEquipment

class LegMarkerBuilder(context: Context) : MarkerBuilder<LegEquipment?, Void?>(context) {

    /**
     * Clears the bounds, so no content area is reported.
     */
    override fun getContentBounds(equipment: LegEquipment?, content: Void?, bounds: RectF) {
        bounds.setEmpty()
    }

    override fun drawDefaultContent(equipment: LegEquipment?, content: Void?, canvas: Canvas, bounds: RectF) {
        // The equipment must not be null here. Centring example: bounds of 100 by 80 and a 40 by
        // 40 bitmap give a top-left corner at (30, 20).
        val bitmap = if (equipment!!.isIntermediate) {
            MapUtils.createMarkerBitmap(context, equipment.color)
        } else {
            MapUtils.createHeadsignMarkerBitmap(context, equipment.color)
        }
        canvas.drawBitmap(
            bitmap,
            (bounds.width() - bitmap.width) / 2f,
            (bounds.height() - bitmap.height) / 2f,
            null
        )
    }

    override fun drawDetailedContent(equipment: LegEquipment?, content: Void?, canvas: Canvas, bounds: RectF) {
    }

}
