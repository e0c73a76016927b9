/*
 * Renders map markers for car parks on top of the MarkerBuilder layout. The compact marker is a
 * white disc, then a ring and a wedge whose colours come from the park status, with the wedge's
 * sweep based on free spaces. The expanded marker adds one status or availability line, and a logo
 * icon for park-and-ride parks. Park-and-ride detection takes priority over status when choosing
 * the text. The colour fields are overwritten by prepareColors before every compact draw.
 */
package net.garvotia.map.builder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;

import net.garvotia.R;
import net.garvotia.data.model.Equipment;
import net.garvotia.data.model.Park;
import net.garvotia.utils.ColorUtils;

public class ParkMarkerBuilder extends MarkerBuilder<Park, Void> {

	private final TextPaint mTextPaint;
	private final Bitmap mTanLogoBitmap;
	private final int mScaledInnedBorder;
	private final Rect mTextBounds = new Rect();
	private final Paint mPaint;
	private final RectF mTempRectF = new RectF();
	private final Rect mTempRect = new Rect();

	private int mBorderColor;
	private int mContentColor;
	
	public ParkMarkerBuilder(Context context) {
		super(context);

		setTextColor(Color.BLACK);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// These colours are initial values only. prepareColors replaces both before they are
		// drawn.
		mBorderColor = getContext().getResources().getColor(R.color.parkBackground);
		mContentColor = ColorUtils.getLighterColor(mBorderColor);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        mTextPaint.setTextSize(getScaledSize(12F));
        mTextPaint.setColor(getTextColor());
        
        mScaledInnedBorder = getDensitySize(1);
		mTanLogoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_tan_small);
	}

	/**
	 * The text is chosen in this order: no park, then park-and-ride, then status. A park-and-ride
	 * park therefore shows its type label whatever its status. Any unknown status shows the short
	 * no-data text.
	 */
	private String getDetailedContent(Park park) {
		final Resources resources = getContext().getResources();
		final String content;
		if (park == null) {
			content = resources.getString(R.string.ui_parks_noData_short);
		} else if (isTanPark(park)) {
				content = resources.getString(R.string.ui_parks_type_parkAndRide);
		} else {
			switch (park.getStatus()) {
			case 5: // Open
				content = resources.getQuantityString(R.plurals.ui_parks_availableSpaces, park.getSpacesAvailable(), park.getSpacesAvailable());
				break;
			case 2: // Subscribers only
				content = resources.getString(R.string.ui_parks_status_subscribers);
				break;
			case 1: // Closed
				content = resources.getString(R.string.ui_parks_status_closed);
				break;
			default:
				content = resources.getString(R.string.ui_parks_noData_short);
				break;
			}
		}
		return content;
	}
	
	@Override
	protected void drawDetailedContent(Park item, Void data, Canvas canvas, RectF rectF) {
		rectF.round(mTempRect);
		
		drawText(canvas, getDetailedContent(item), mTempRect, mTextPaint);
	}

	@Override
	protected void drawDefaultContent(Park item, Void data, Canvas canvas, RectF rectF) {
		prepareColors(item);

		// The inset box is built as in the bike marker: the ring width plus a 1 dp gap, using the
		// width for both sides.
		mTempRectF.set(getScaledRadiusBorder() + mScaledInnedBorder, getScaledRadiusBorder() + mScaledInnedBorder, rectF.width() - getScaledRadiusBorder() - mScaledInnedBorder, rectF.width() - getScaledRadiusBorder() - mScaledInnedBorder);
		
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(getScaledRadius(), getScaledRadius(), getScaledRadius(), mPaint);
		
		mPaint.setColor(mBorderColor);
		canvas.drawCircle(getScaledRadius(), getScaledRadius(), getScaledRadius() - getScaledRadiusBorder(), mPaint);

		// Example: 100 spaces with 25 free gives 75/100 × 360 = 270, so the angle is 90 and a
		// quarter wedge is filled counter-clockwise from the top. A null park fills the full
		// circle.
		final int angle = item != null ? 360 - Math.round((float) (item.getSpacesCount() - item.getSpacesAvailable()) / item.getSpacesCount() * 360F) : 360;
		
		mPaint.setColor(mContentColor);
		canvas.drawArc(mTempRectF, -90F, -angle, true, mPaint);
	}

	/**
	 * Open and closed parks share the park border colour and differ only in background. A null
	 * park or any unlisted status uses the invalid colours.
	 */
	private void prepareColors(Park item) {
		if (item == null) {
			mBorderColor = ContextCompat.getColor(getContext(), R.color.invalidBorder);
			mContentColor = ContextCompat.getColor(getContext(), R.color.invalidBackground);
		} else {
			switch (item.getStatus()) {
				case 5: // Open
					mBorderColor = ContextCompat.getColor(getContext(), R.color.parkBorder);
					mContentColor = ContextCompat.getColor(getContext(), R.color.parkBackground);
					break;
				case 2: // Subscribers only
					mBorderColor = ContextCompat.getColor(getContext(), R.color.parkSubscribersBorder);
					mContentColor = ContextCompat.getColor(getContext(), R.color.parkSubscribersBackground);
					break;
				case 1: // Closed
					mBorderColor = ContextCompat.getColor(getContext(), R.color.parkBorder);
					mContentColor = ContextCompat.getColor(getContext(), R.color.parkClosedBackground);
					break;
				default:
					mBorderColor = ContextCompat.getColor(getContext(), R.color.invalidBorder);
					mContentColor = ContextCompat.getColor(getContext(), R.color.invalidBackground);
					break;
			}
		}
	}

	@Override
	protected Bitmap getIcon(Park item, Void data) {
		// This returns an icon only for park-and-ride parks, which makes createMarker reserve room
		// for the logo beside the title.
		return isTanPark(item) ? mTanLogoBitmap : null;
	}

	@Override
	protected void getContentBounds(Park item, Void data, RectF contentBounds) {
		// The text is measured with the same string that drawDetailedContent later draws, so the
		// bubble fits it.
		getTextBounds(getDetailedContent(item), mTextBounds, mTextPaint);
		contentBounds.set(mTextBounds);
	}

	/**
	 * The check is false for a null park, a missing equipment or a missing sub type, so callers
	 * may pass null.
	 */
	private boolean isTanPark(Park park) {
		boolean isTan = false;

		if (park != null) {
			final Equipment equipment = park.getEquipment();
			// Sub type 2: park and ride
			if (equipment != null && equipment.getSubType() != null && equipment.getSubType().intValue() == 2) {
				isTan = true;
			}
		}

		return isTan;
	}

}
