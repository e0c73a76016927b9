/*
 * Draws the compact marker for a journey leg: a white disc, then a disc filled with the leg
 * equipment's colour, inset by the border width so a white ring shows around it.
 */
package net.garvotia.map.builder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.List;

import net.garvotia.data.model.LegEquipment;

public class LegMarkerBuilder extends StopMarkerBuilder<LegEquipment> {

	public LegMarkerBuilder(Context context) {
		super(context);
	}
	
	@Override
	protected void drawDefaultContent(LegEquipment equipment, List item, Canvas canvas, RectF rectF) {
		mTempRectF.set(getScaledRadiusBorder(), getScaledRadiusBorder(), rectF.width() - getScaledRadiusBorder(), rectF.width() - getScaledRadiusBorder());
		
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(getScaledRadius(), getScaledRadius(), getScaledRadius(), mPaint);
		
		// equipment must be non-null here, because its colour is read without a check.
		mPaint.setColor(equipment.getColor());
		canvas.drawCircle(getScaledRadius(), getScaledRadius(), getScaledRadius() - getScaledRadiusBorder(), mPaint);
	}
	
}
