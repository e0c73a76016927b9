/*
 * Draws an itinerary as one horizontal row in which each leg is a segment whose width is
 * proportional to its share of the itinerary's duration. setItinerary stores the itinerary's item
 * and total duration and requests layout. onLayout then works out the content width and a minimum
 * leg duration, and reshapes a copy of the item: short legs are stretched with time taken from
 * neighbouring legs, and short mergeable legs are folded into equal-priority neighbours. onDraw
 * walks the reshaped legs from left to right. setItinerary must run before the first layout,
 * because onLayout reads the stored item.
 */
package net.garvotia.itineraries.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.garvotia.itineraries.data.model.Itinerary;
import net.garvotia.itineraries.data.model.ItineraryItem;
import net.garvotia.itineraries.data.model.ItineraryLegItem;
import net.garvotia.routes.ui.IconDrawable;
import net.garvotia.routes.ui.RouteDrawable;

public class ItineraryItemView extends View {

	private final static String TAG = ItineraryItemView.class.getSimpleName();

	/**
	 * One paint shared by all legs; drawRowItem resets its color for each leg before drawing that
	 * leg's circle and lines.
	 */
	private final TextPaint mRowItemPaint;

	/**
	 * Scratch rectangles reused on every draw; drawRowItem overwrites all four edges of mTmpRectF
	 * and mTmpBounds before reading them.
	 */
	private final Rect mTmpRect = new Rect();
	private final RectF mTmpRectF = new RectF();
	private final RectF mTmpBounds = new RectF();

	/**
	 * Set by setItinerary and never changed by the view; onLayout reshapes a copy of it whenever
	 * the duration is positive.
	 */
	private ItineraryItem mOriginalItineraryItem;
	/**
	 * The item that onDraw and the accessibility text read, either the reshaped copy or the
	 * original item itself.
	 */
	private ItineraryItem mAdjustedItineraryItem;
	private int mTotalWidth;
	private long mDuration;
	/**
	 * A duration that maps to as many pixels as the view is tall; legs shorter than this count as
	 * short in adjustSize and mergeShortItems.
	 */
	private long mMinLegDuration;

	/**
	 * Sorts by descending priority because the ascending comparison is negated, so legs with
	 * higher priority are adjusted and merged first.
	 */
	private final Comparator<ItineraryLegItem> mPriorityComparator = new Comparator<ItineraryLegItem>() {

		@Override
		public int compare(ItineraryLegItem lhs, ItineraryLegItem rhs) {
			return -1 * compare(lhs.getPriority(), rhs.getPriority());
		}

		public int compare(int x, int y) {
			return (x < y) ? -1 : ((x == y) ? 0 : 1);
		}
	};

	/**
	 * Constructor ItineraryItemView.
	 * 
	 * @param context
	 *            contexte
	 * @param attrs
	 *            attributs de la vue
	 */
	public ItineraryItemView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor ItineraryItemView.
	 * 
	 * @param context
	 *            contexte
	 */
	public ItineraryItemView(final Context context) {
		this(context, null);
	}

	/**
	 * Both shorter constructors end here, with no attributes and a zero default style.
	 */
	public ItineraryItemView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setWillNotDraw(false);
		final Resources res = context.getResources();
		final float scaledDensity = res.getDisplayMetrics().scaledDensity;
		final Typeface typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
		mRowItemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mRowItemPaint.setTypeface(typeface);
		// Multiplying by scaledDensity makes 14 a scaled-pixel size; the stroke width of 8 below
		// is raw pixels.
		mRowItemPaint.setTextSize(14 * scaledDensity);
		mRowItemPaint.setStrokeCap(Paint.Cap.ROUND);
		mRowItemPaint.setStrokeWidth(8);
	}

	public void setItinerary(final Itinerary itinerary) {
		mOriginalItineraryItem = itinerary.getItineraryItem();
		mDuration = itinerary.getDuration();
		requestLayout();
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Width inside the horizontal padding, which drawRow shares out among the legs.
		mTotalWidth = (right - left) - getPaddingLeft() - getPaddingRight();
		if (mDuration > 0) {
			// Converts the view height into duration units. For example, a height of 48, a
			// duration of 3,600,000 and a width of 960 give 48 × 3750 = 180,000.
			mMinLegDuration = (long) ((bottom - top) * ((float) mDuration / mTotalWidth));
			// The copy is reshaped so that mOriginalItineraryItem keeps its original times for the
			// next layout.
			mAdjustedItineraryItem = mOriginalItineraryItem.copy();
			adjust(mAdjustedItineraryItem);
		} else {
			mAdjustedItineraryItem = mOriginalItineraryItem;
		}
	}

	@Override
	public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(ItineraryItemView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		// Text is the total duration, a colon, the start millis, a newline, the end millis and a
		// period.
		final String desc = new StringBuilder().append(mDuration).append(":").append(mAdjustedItineraryItem.getStartMillis())
				.append("\n").append(mAdjustedItineraryItem.getEndMillis()).append(".").toString();

		info.setText(desc);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode()) {
			return;
		}

		final ItineraryItem itineraryItem = mAdjustedItineraryItem;
		drawRow(canvas, mTotalWidth, itineraryItem);
	}

	/**
	 * Dessin de l'itinéraire.
	 * 
	 * @param width
	 *            Largeur de la ligne en pixels
	 * @param row
	 *            Étapes de l'itinéraire
	 */
	private void drawRow(final Canvas canvas, final int width, final ItineraryItem row) {
		// Each leg starts at the right edge returned for the leg before it, so the segments sit
		// end to end starting at the left padding.
		float currentPixel = getPaddingLeft();
		for (final ItineraryLegItem itineraryLegItem : row.getItems()) {
			currentPixel = drawRowItem(row, itineraryLegItem, currentPixel, width, canvas);
		}
	}

	private float drawRowItem(final ItineraryItem row, final ItineraryLegItem itineraryItem, final float left,
			final int totalWidth, final Canvas canvas) {

		final long duration = row.getDuration();
		// The leg's share of the row's own duration, not of mDuration. For example, 900 out of
		// 3600 on a width of 400 gives 100 pixels. Because each width is rounded, the widths added
		// together can drift by a few pixels from totalWidth.
		final float ratio = (float) itineraryItem.getDuration() / duration;
		final int itemWidth = Math.round((totalWidth * ratio));

		final RectF bounds = mTmpBounds;
		bounds.left = left;
		bounds.top = getPaddingTop();
		bounds.bottom = canvas.getHeight() - getPaddingBottom();
		bounds.right = bounds.left + itemWidth;

		final RectF drawableBounds = mTmpRectF;
		drawableBounds.left = bounds.left;
		drawableBounds.top = bounds.top;
		drawableBounds.bottom = bounds.bottom;
		// A square as tall as the row, cut short at the leg's right edge if the leg is narrower
		// than that.
		drawableBounds.right = Math.min(drawableBounds.left + drawableBounds.height(), bounds.right);

		mRowItemPaint.setColor(itineraryItem.getColor());
		final float strokeWidth = mRowItemPaint.getStrokeWidth();
		// A plain line replaces the icon when the leg has neither a drawable nor text, or when the
		// leg is too narrow to hold the square icon.
		final boolean drawRectangle = (itineraryItem.getDrawableResId() == 0 && itineraryItem.getText() == null)
				|| (drawableBounds.width() < drawableBounds.height()) || (drawableBounds.right > bounds.right);
		if (!drawRectangle) {
			final float radius = drawableBounds.width() / 2;
			canvas.drawCircle(drawableBounds.centerX(), bounds.centerY(), radius, mRowItemPaint);
			if (bounds.width() > strokeWidth) {
				// The line starts just after the circle's diameter and stops one stroke width
				// short of the leg's end, which leaves a gap before the next leg.
				canvas.drawLine(bounds.left + (radius * 2), bounds.centerY(), bounds.right - strokeWidth,
						bounds.centerY(), mRowItemPaint);
			}

			IconDrawable drawable = null;
			// Legs with text get a RouteDrawable; all other legs get an IconDrawable tinted with
			// the leg's drawable color.
			if (!TextUtils.isEmpty(itineraryItem.getText())) {
				drawable = new RouteDrawable(getContext(), itineraryItem.getColor(), itineraryItem.getText(),
						itineraryItem.getDrawableResId());
			} else {
				drawable = new IconDrawable(getContext(), itineraryItem.getColor(),
						itineraryItem.getDrawableResId(), itineraryItem.getDrawableColor());
			}
			drawable.setBounds(drawableBounds);
			drawable.draw(canvas);
		} else if (bounds.width() > strokeWidth) {
			canvas.drawLine(bounds.left + strokeWidth, bounds.centerY(), bounds.right - strokeWidth, bounds.centerY(),
					mRowItemPaint);
		}

		return bounds.right;
	}

	private void adjust(final ItineraryItem itineraryItem) {
		// A second stretch-and-merge pass is needed because merging gives legs new neighbours, and
		// a leg may now be able to take time from them or merge with them.
		adjustSize(itineraryItem.getItems(), itineraryItem.getEndMillis());
		mergeShortItems(itineraryItem.getItems());

		// A nouveau
		adjustSize(itineraryItem.getItems(), itineraryItem.getEndMillis());
		mergeShortItems(itineraryItem.getItems());
	}

	private void adjustSize(final List<ItineraryLegItem> itineraryItem, final long duration) {
		// The sorted copy fixes the order of visits, while the stretching reads neighbours from
		// the original list, which is in display order.
		final List<ItineraryLegItem> items = new ArrayList<ItineraryLegItem>(itineraryItem);
		Collections.sort(items, mPriorityComparator);

		// Parcourt des éléments courts
		for (final ItineraryLegItem legItem : items) {
			// The check reads the current duration, so a leg already lengthened by an earlier
			// visit in this loop is skipped.
			if (legItem.getDuration() < mMinLegDuration) {
				adjustSize(itineraryItem, legItem, duration);
			}
		}
	}

	private void mergeShortItems(final List<ItineraryLegItem> itineraryItem) {
		// The copy keeps legs that earlier merges in this loop have already taken out of the list,
		// and the inner method's index check skips them.
		final List<ItineraryLegItem> items = new ArrayList<ItineraryLegItem>(itineraryItem);
		Collections.sort(items, mPriorityComparator);

		// Parcourt des éléments courts
		for (final ItineraryLegItem legItem : items) {
			if (legItem.getDuration() < mMinLegDuration && legItem.isMergeable()) {
				mergeShortItems(itineraryItem, legItem);
			}
		}
	}

	private void adjustSize(final List<ItineraryLegItem> items, final ItineraryLegItem legItem, final long duration) {
		final long legDuration = legItem.getDuration();

		final int index = items.indexOf(legItem);
		final ItineraryLegItem previous = index > 0 ? items.get(index - 1) : null;
		final ItineraryLegItem next = index < items.size() - 1 ? items.get(index + 1) : null;
		// A leg only takes time from a neighbour whose priority is no higher than its own.
		final boolean hasPrevious = previous != null && previous.getPriority() <= legItem.getPriority();
		final boolean hasNext = next != null && next.getPriority() <= legItem.getPriority();

		if (hasPrevious) {
			Log.v(TAG, String.format("\tprevious %s", previous));
		} else {
			Log.v(TAG, "\tno previous");
		}
		if (hasNext) {
			Log.v(TAG, String.format("\tnext %s", next));
		} else {
			Log.v(TAG, "\tno next");
		}

		if (hasPrevious && hasNext) {
			// On partage le temps entre les deux éléments voisins
			final long time = mMinLegDuration - legItem.getDuration();
			final long totalPreviousNext = previous.getDuration() + next.getDuration();

			final float previousDurationRatio = (float) previous.getDuration() / totalPreviousNext;
			final int previousDurationSplit = 1 + (int) (previousDurationRatio * time);
			previous.setEnd(previous.getEnd() - previousDurationSplit);
			legItem.setStart(legItem.getStart() - previousDurationSplit);

			// On partage le temps entre les deux éléments voisins
			final float nextDurationRatio = (float) next.getDuration() / totalPreviousNext;
			final int nextDurationSplit = 1 + (int) (nextDurationRatio * time);

			next.setStart(next.getStart() + nextDurationSplit);
			legItem.setEnd(legItem.getEnd() + nextDurationSplit);

		} else if (hasPrevious) {
			// Prend le temps de l'élément précédent
			final long time = mMinLegDuration - legItem.getDuration();
			// With one neighbour, the leg takes the smaller of the shortfall and that neighbour's
			// whole duration.
			final long split = Math.min(previous.getDuration(), time);
			previous.setEnd(previous.getEnd() - split);
			legItem.setStart(legItem.getStart() - split);

		} else if (hasNext) {
			// Prend le temps de l'élément suivant
			final long time = mMinLegDuration - legItem.getDuration();
			final long split = Math.min(next.getDuration(), time);

			next.setStart(next.getStart() + split);
			legItem.setEnd(legItem.getEnd() + split);
		}

		// A neighbour whose duration has gone negative is collapsed, with its start and end both
		// set to the larger of the two.
		if (previous != null && previous.getDuration() < 0) {
			final long pivot = Math.max(previous.getStart(), previous.getEnd());
			previous.setStart(pivot);
			previous.setEnd(pivot);
		}
		if (next != null && next.getDuration() < 0) {
			final long pivot = Math.max(next.getStart(), next.getEnd());
			next.setStart(pivot);
			next.setEnd(pivot);
		}
	}

	private void mergeShortItems(final List<ItineraryLegItem> items, final ItineraryLegItem legItem) {
		final int index = items.indexOf(legItem);
		// Returns -1 when an earlier merge in the same pass has already removed this leg.
		if (index == -1) {
			return;
		}

		final ItineraryLegItem previous = index > 0 ? items.get(index - 1) : null;
		final ItineraryLegItem next = index < items.size() - 1 ? items.get(index + 1) : null;
		// Unlike stretching, merging needs neighbours of exactly equal priority.
		final boolean hasPrevious = previous != null && previous.getPriority() == legItem.getPriority();
		final boolean hasNext = next != null && next.getPriority() == legItem.getPriority();

		if (hasPrevious && hasNext) {
			final ItineraryLegItem itemToAdd = createMergedItem(previous, legItem, next);
			// The merged leg goes in before legItem, then the parts are removed by identity, so it
			// ends up where the first merged leg used to be.
			items.add(index, itemToAdd);
			items.remove(previous);
			items.remove(legItem);
			items.remove(next);

		} else if (hasPrevious) {
			final ItineraryLegItem itemToAdd = createMergedItem(previous, legItem);
			items.add(index, itemToAdd);
			items.remove(previous);
			items.remove(legItem);

		} else if (hasNext) {
			final ItineraryLegItem itemToAdd = createMergedItem(legItem, next);
			items.add(index, itemToAdd);
			items.remove(legItem);
			items.remove(next);
		}
	}

	private ItineraryLegItem createMergedItem(final ItineraryLegItem... items) {
		final ItineraryLegItem combined = new ItineraryLegItem();
		final ItineraryLegItem first = items[0];
		final ItineraryLegItem last = items[items.length - 1];

		// The merged leg takes its text and start from the first part and its end from the last,
		// and is drawn light grey.
		combined.setText(first.getText());
		combined.setStart(first.getStart());
		combined.setEnd(last.getEnd());
		combined.setColor(Color.LTGRAY);

		return combined;
	}
}
