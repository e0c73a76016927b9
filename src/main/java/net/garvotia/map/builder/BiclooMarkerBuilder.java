/*
 * Renders map markers for bike-sharing stations on top of the MarkerBuilder layout. The compact
 * marker is a white disc, then a ring in the status colour, then a wedge in the content colour
 * whose sweep comes from the station's stand and bike counts. The expanded marker adds one line of
 * remaining bikes and free slots, plus a card icon when the station supports banking. The two
 * colour fields are shared state: drawDefaultContent calls prepareColors before every draw, so the
 * values set in the constructor are only initial.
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
import net.garvotia.data.model.Bicloo;
import net.garvotia.utils.FormatUtils;

public class BiclooMarkerBuilder extends MarkerBuilder<Bicloo, Void> {

	/**
	 * The base class's getTextBounds and drawText set this paint's size to 14 sp each time they
	 * run, so the 12 sp set below does not last past the first measurement.
	 */
	private final TextPaint mTextPaint;
	private final Bitmap mCreditCardBitmap;
	private final int mScaledInnedBorder;
	private final Rect mTextBounds = new Rect();
	private final Paint mPaint;
	private final RectF mTempRectF = new RectF();
	private final Rect mTempRect = new Rect();

	private int mBorderColor;
	private int mContentColor;
	
	public BiclooMarkerBuilder(Context context) {
		super(context);

		setTextColor(Color.BLACK);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBorderColor = ContextCompat.getColor(getContext(), R.color.biclooBorder);
		mContentColor = ContextCompat.getColor(getContext(), R.color.biclooBackground);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        mTextPaint.setTextSize(getScaledSize(12F));
        mTextPaint.setColor(getTextColor());
        mTextPaint.setFakeBoldText(false);

        // A 1 dp gap kept between the ring and the wedge, so the wedge sits inside the ring
        // without touching it.
        mScaledInnedBorder = getDensitySize(1);
		mCreditCardBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_credit_card_16dp);
	}

	/**
	 * Both getContentBounds and drawDetailedContent call this, so the box that is measured always
	 * matches the text that is drawn. A null station gives the no-data message.
	 */
	private String getDetailedContent(Bicloo item) {
		final Resources resources = getContext().getResources();
		
		if (item != null) {
			final String str1 = resources.getQuantityString(R.plurals.ui_bikes_remainingBikes, item.getAvailableBike(), item.getAvailableBike());
			final String str2 = resources.getQuantityString(R.plurals.ui_bikes_remainingSlots, item.getAvailableBikeStands(), item.getAvailableBikeStands());
			final String str = FormatUtils.formatWithDot(str1, str2);
			return str;
		} else {
			return resources.getString(R.string.ui_error_noData);
		}
	}
	
	@Override
	protected void drawDetailedContent(Bicloo item, Void data, Canvas canvas, RectF rectF) {
		rectF.round(mTempRect);
		
		drawText(canvas, getDetailedContent(item), mTempRect, mTextPaint);
	}

	@Override
	protected void drawDefaultContent(Bicloo item, Void data, Canvas canvas, RectF rectF) {
		prepareColors(item);

		// The wedge box is inset by the ring width plus the 1 dp gap on every side. rectF.width()
		// is used for both axes, which matches the square compact bounds.
		mTempRectF.set(getScaledRadiusBorder() + mScaledInnedBorder, getScaledRadiusBorder() + mScaledInnedBorder, rectF.width() - getScaledRadiusBorder() - mScaledInnedBorder, rectF.width() - getScaledRadiusBorder() - mScaledInnedBorder);
		
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(getScaledRadius(), getScaledRadius(), getScaledRadius(), mPaint);
		
		mPaint.setColor(mBorderColor);
		canvas.drawCircle(getScaledRadius(), getScaledRadius(), getScaledRadius() - getScaledRadiusBorder(), mPaint);

		// Example: 20 stands with 5 bikes gives 20/5 = 4 and 360/4 = 90, so the angle is 270. With
		// 0 bikes the float division gives infinity, the quotient rounds to 0, and the whole disc
		// is filled. A null station also fills it.
		final int angle = item != null ? 360 - Math.round((360F / (item.getBikeStands() / (float) item.getAvailableBike()))) : 360;
		
		mPaint.setColor(mContentColor);
		// The sweep starts at -90°, which is the top of the circle, and a negative sweep runs
		// counter-clockwise.
		canvas.drawArc(mTempRectF, -90F, -angle, true, mPaint);
	}

	/**
	 * This must run before any colour is used, because it overwrites both colour fields on every
	 * call.
	 */
	private void prepareColors(Bicloo item) {
		// Status 2: station open
		if (item == null || item.getStatus() != 2) {
			mBorderColor = ContextCompat.getColor(getContext(), R.color.invalidBorder);
			mContentColor = ContextCompat.getColor(getContext(), R.color.invalidBackground);
		} else {
			mBorderColor = ContextCompat.getColor(getContext(), R.color.biclooBorder);
			mContentColor = ContextCompat.getColor(getContext(), R.color.biclooBackground);
		}
	}

	@Override
	protected Bitmap getIcon(Bicloo item, Void data) {
		// A non-null icon also makes the base class reserve icon space beside the title.
		return item != null && item.isBanking() ? mCreditCardBitmap : null;
	}

	@Override
	protected void getContentBounds(Bicloo item, Void data, RectF contentBounds) {
		getTextBounds(getDetailedContent(item), mTextBounds, mTextPaint);
		contentBounds.set(mTextBounds);
	}

}
