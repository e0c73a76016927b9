/*
 * Builds Google Maps marker bitmaps at two sizes from a generic item and extra data.
 * createDefaultMarker paints only a small circle drawn by the subclass. createMarker measures the
 * title, the subclass content and an optional icon, and sizes a bitmap to fit them. It then draws
 * the circle at the bottom-left, a nine-patch bubble above it, and the icon, title and content
 * inside the bubble's padding. Each result carries anchor fractions that pin the circle's centre
 * to the map position. Scratch rectangles and the title paint are fields reused on every call, so
 * one builder must finish one marker before it starts the next.
 */
package net.garvotia.map.builder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import net.garvotia.R;

/**
 * Subclasses supply the compact drawing, the content measurement and the content drawing. They may
 * also supply an icon.
 */
public abstract class MarkerBuilder<ITEM, DATA> {

	private final Typeface mTitleTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
	private final TextPaint mTextPaint = new TextPaint();

	/**
	 * Scratch rectangles that are overwritten on every createMarker call. Their contents are only
	 * valid during that call.
	 */
	private final RectF mMarkerBounds = new RectF();
	private final RectF mContentBounds = new RectF();
	private final Rect mTitleBounds = new Rect();
	private final Rect mIconBounds = new Rect();
	private final Rect mBackgroundBounds = new Rect();
	private final Rect mTextBounds = new Rect();

	private final RectF mDefaultMarkerBounds;
	private final Rect mBackgroundPadding = new Rect();
	
	private final Context mContext;
	private final NinePatchDrawable mBackground;
	private final float mDensity;
	private final float mScaledDensity;

	private final int mScaledPadding;
	private final int mScaledRadius;
	private final int mScaledRadiusBorder;
	private final int mScaledMinWidth;
	private int mScaledMaxWidth;
	private int mScaledContentMaxWidth;

	public MarkerBuilder(Context context) {
		// getContext returns this application context, not the context passed in. Resources and
		// the drawable still come from the context passed in.
		mContext = context.getApplicationContext();
		
		final Resources resources = context.getResources();

		mDensity = resources.getDisplayMetrics().density;
		mScaledDensity = resources.getDisplayMetrics().scaledDensity;

		// Example: at density 2, the padding is 16 px, the maximum width 320 px, the radius 16 px
		// and the border 4 px.
		mScaledPadding = getDensitySize(8);
		mScaledMaxWidth = getDensitySize(160);
		mScaledRadius = getDensitySize(8);
		mScaledRadiusBorder = getDensitySize(2);

		// Example: at density 2, the content may be 320 - 32 = 288 px wide and the bitmap at least
		// 32 px wide.
		mScaledContentMaxWidth = mScaledMaxWidth - mScaledPadding * 2;
		mScaledMinWidth = mScaledPadding * 2;

		// The compact marker is a square just big enough for a circle of mScaledRadius, so it is
		// 32 × 32 px at density 2.
		mDefaultMarkerBounds = new RectF(0, 0, mScaledRadius * 2F, mScaledRadius * 2F);

		mTextPaint.setAntiAlias(true);
		mTextPaint.setTypeface(mTitleTypeface);
		mTextPaint.setTextSize(mScaledDensity * 14);

		mBackground = (NinePatchDrawable) ContextCompat.getDrawable(context, R.drawable.marker_stop_tips);
		// The nine-patch's own padding gives the insets used to place the icon, title and content
		// inside the bubble.
		mBackground.getPadding(mBackgroundPadding);
	}

	protected Context getContext() {
        return mContext;
    }

	protected Rect getBackgroundPadding() {
		return mBackgroundPadding;
	}

	/**
	 * The bitmap width limit becomes the given content width plus the bubble's left and right
	 * padding. It replaces the constructor's defaults and affects later measurements and bitmap
	 * widths.
	 */
	public void setContentMaxWidth(int width) {
		mScaledContentMaxWidth = width;
		mScaledMaxWidth = width + getBackgroundPadding().left + getBackgroundPadding().right;
	}

	protected int getContentMaxWidth() {
		return mScaledContentMaxWidth;
	}

	protected int getDensitySize(int size) {
		return Math.round(size * mDensity);
	}

	protected float getScaledSize(float size) {
		return size * mScaledDensity;
	}

	protected int getTextColor() {
		return mTextPaint.getColor();
	}

	protected void setTextColor(int color) {
		mTextPaint.setColor(color);
	}

	/**
	 * The anchor is 0.5, 0.5, so the circle's centre sits on the map point.
	 */
	public MarkerResult createDefaultMarker(ITEM item, DATA data) {
		final Bitmap bitmap = Bitmap.createBitmap((int) mDefaultMarkerBounds.width(), (int)mDefaultMarkerBounds.height(), Config.ARGB_4444);
		final Canvas canvas = new Canvas(bitmap);
		final RectF markerBounds = mDefaultMarkerBounds;

		drawDefaultContent(item, data, canvas, markerBounds);

		final MarkerResult result = new MarkerResult(bitmap, 0.5F, 0.5F);
		return result;
	}

	protected int getScaledRadius() {
		return mScaledRadius;
	}
	
	protected int getScaledRadiusBorder() {
		return mScaledRadiusBorder;
	}

	protected void getTitleBounds(String title, ITEM item, DATA data, Paint textPaint, Rect result) {
		getTextBounds(title, mTextBounds, textPaint);
		result.set(mTextBounds);
	}
	
	protected void getIconBounds(ITEM item, DATA data, Rect result) {
		final Bitmap icon = getIcon(item, data);
		if (icon != null) {
			result.set(0, 0, icon.getWidth(), icon.getHeight());
		}
	}

	/**
	 * Bounds must be measured first, because the bitmap size depends on them and the drawing
	 * positions depend on that size. Each bounds field is emptied first, so a hook that leaves it
	 * untouched counts as "absent".
	 */
	public MarkerResult createMarker(String title, ITEM item, DATA data) {
		/* Prepare */

		mTitleBounds.setEmpty();
		getTitleBounds(title, item, data, mTextPaint, mTitleBounds);

		mContentBounds.setEmpty();
		getContentBounds(item, data, mContentBounds);

		mIconBounds.setEmpty();
		getIconBounds(item, data, mIconBounds);

		/* Compute measures */

		final boolean hasTitle = !mTitleBounds.isEmpty();
		final boolean hasContent = !mContentBounds.isEmpty();

		// The gap between the title and the content is only added when both are present.
		final int contentPadding = hasContent && hasTitle ? mScaledPadding : 0;
		final int horizontalPadding = mBackgroundPadding.left + mBackgroundPadding.right;
		final int verticalPadding = mBackgroundPadding.top + mBackgroundPadding.bottom + contentPadding;

		final int availableHeight = verticalPadding + Math.round(mTitleBounds.height() + mContentBounds.height());
		// Example: a 20 px padding sum, a 20 px title and a 20 px content give 60. That is above
		// the 32 px minimum, so the bitmap is 60 + 32 = 92 px tall, with room for the circle below
		// the bubble.
		final int bitmapHeight = Math.max(availableHeight, mScaledMinWidth) + (int) mDefaultMarkerBounds.height();

		final float availableContentWidth = Math.max(mTitleBounds.width() + mScaledPadding + mIconBounds.width(), mContentBounds.width());
		// The widest row is either title + gap + icon or the content. After padding is added, it
		// is clamped between mScaledMinWidth and mScaledMaxWidth. Example at density 2: a 400 px
		// result is cut to 320, and a 10 px result grows to 32.
		final int bitmapWidth = Math.max(Math.min(Math.round(availableContentWidth + horizontalPadding), mScaledMaxWidth), mScaledMinWidth);

		final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Config.ARGB_4444);
		final Canvas canvas = new Canvas(bitmap);

		mMarkerBounds.set(0, 0, bitmapWidth, bitmapHeight);
		canvas.save();
		// Shifting the canvas down by the circle's height draws the compact marker in the bitmap's
		// bottom-left corner. restore then undoes the shift for the bubble.
		canvas.translate(0, bitmapHeight - mDefaultMarkerBounds.height());
		drawDefaultContent(item, data, canvas, mDefaultMarkerBounds);
		canvas.restore();

		/* Draw background */

		mBackgroundBounds.set(canvas.getClipBounds());
		mBackgroundBounds.bottom -= mDefaultMarkerBounds.height();
		mBackground.setBounds(mBackgroundBounds);
		mBackground.draw(canvas);

		/* Set items bounds inside the background. */

		mIconBounds.offsetTo(mBackgroundBounds.right - mBackgroundPadding.left - mIconBounds.width(), mBackgroundBounds.top + mBackgroundPadding.top);
		mTitleBounds.offset(mBackgroundPadding.left, mBackgroundPadding.top);
		// The title is cut off short of the icon's left edge, with one padding of gap. drawText
		// ellipsizes it to this width.
		mTitleBounds.right = mIconBounds.left - mScaledPadding;

		// Content starts at the title's bottom, with the padding gap added only when a title
		// exists.
		mContentBounds.offset(mBackgroundPadding.left, mTitleBounds.bottom);
		if (hasTitle) {
			mContentBounds.offset(0, mScaledPadding);
		}

		/* Draw items */

		drawIcon(item, data, canvas, mIconBounds);
		if (hasTitle) {
			drawTitle(title, item, data, canvas, mTitleBounds);
		}
		drawDetailedContent(item, data, canvas, mContentBounds);

		/* Return marker result */

		final float anchorX = (mDefaultMarkerBounds.width() / 2F) / mMarkerBounds.width();
		final float anchorY = 1F - (mDefaultMarkerBounds.height() / 2F) / mMarkerBounds.height();

		final MarkerResult marker = new MarkerResult(bitmap, anchorX, anchorY);
		return marker;
	}

	protected Bitmap getIcon(ITEM item, DATA data) {
		return null;
	}

	protected void drawIcon(ITEM item, DATA data, Canvas canvas, Rect bounds) {
		final Bitmap bitmap = getIcon(item, data);
		if (bitmap == null) {
			return;
		}
		// mTextPaint is only passed along here for drawing the bitmap.
		canvas.drawBitmap(bitmap, bounds.left, bounds.top, mTextPaint);
	}

	protected void drawTitle(String title, ITEM item, DATA data, Canvas canvas, Rect textBounds) {
		drawText(canvas, title, textBounds, mTextPaint);
	}

	protected void drawText(Canvas canvas, String text, Rect textBounds, TextPaint textPaint) {
		// The size is forced to 14 sp for every caller's paint, matching the size getTextBounds
		// uses for measuring.
		textPaint.setTextSize(14 * mScaledDensity);
		
		final CharSequence ellipsize = TextUtils.ellipsize(text, textPaint, textBounds.width(), TruncateAt.END);
		final float width = textBounds.width();
		final float height = textBounds.height();
		// x and y work out to the box's left and bottom, so the text starts at the left edge with
		// its baseline on the bottom edge. The text is ellipsized to the box width.
		final float x = textBounds.centerX() - (width / 2F);
		final float y = textBounds.centerY() + (height / 2F);

		canvas.drawText(ellipsize.toString(), x, y, textPaint);
	}

	protected abstract void getContentBounds(ITEM item, DATA data, RectF result);
	
	protected abstract void drawDefaultContent(ITEM item, DATA data, Canvas canvas, RectF rectF);
	
	protected abstract void drawDetailedContent(ITEM item, DATA data, Canvas canvas, RectF rectF);
	
	/**
	 * Empty or null text gives empty bounds, which createMarker reads as "no title" or "no
	 * content".
	 */
	protected void getTextBounds(String text, Rect bounds, Paint paint) {
		if (TextUtils.isEmpty(text)) {
			bounds.setEmpty();
		} else {
			paint.setTextSize(getScaledSize(14F));
			paint.getTextBounds(text, 0, text.length(), bounds);
			final int bottom = bounds.height();

			// The width is the text's advance, capped at the content limit. Longer text is later
			// ellipsized to this width.
			final int width = Math.min((int) Math.ceil(paint.measureText(text)), mScaledContentMaxWidth);
			// The new height is the old height minus the descent below the baseline, so it covers
			// only the part above the baseline. The box is moved to the origin.
			bounds.set(0, 0, width, bottom - bounds.bottom);
		}
	}

	/**
	 * Holds the bitmap wrapped as a Maps descriptor, with anchor fractions (0–1) telling where the
	 * marker touches its map position.
	 */
	public static class MarkerResult {
		private final BitmapDescriptor mBitmapDescriptor;
		private final float mAlignmentX;
		private final float mAlignmentY;

		public MarkerResult(Bitmap bitmap, float alignmentX, float alignmentY) {
			mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
			mAlignmentX = alignmentX;
			mAlignmentY = alignmentY;
		}

		public BitmapDescriptor getBitmapDescriptor() {
			return mBitmapDescriptor;
		}

		public float getAlignmentX() {
			return mAlignmentX;
		}

		public float getAlignmentY() {
			return mAlignmentY;
		}
	}

}
