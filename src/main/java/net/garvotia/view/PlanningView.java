/*
 * Draws a horizontal timeline of itineraries: one inflated row per itinerary, stacked vertically,
 * each padded so its itinerary view spans that itinerary's time range, over a grid of time
 * columns, a pinned header of hour labels, a current-time line and an optional footer drawable.
 * setItineraries derives the visible range and column length from the items. onMeasure sizes the
 * view wide enough for a minimum column width, and onLayout turns the final width into pixels per
 * millisecond and row paddings. The parent is expected to be a scroll container that supplies the
 * visible size and calls onScrollTo so the header and footer follow the scroll. A broadcast
 * receiver, registered while attached, redraws the view when the clock or time zone changes.
 */
package net.garvotia.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.data.model.Itinerary;
import net.garvotia.data.model.ItineraryItem;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;

@SuppressWarnings("unused")
public class PlanningView extends LinearLayout implements
        TwoDimensionalScrollView.OnScrollToListener {

    /**
     * Callback for a tap on a row; position is the index in the list passed to setItineraries.
     */
    public interface OnItineraryClickListener {
        public void onItineraryClick(int position);
    }

    private static final int ODD_ROW_COLOR = Color.parseColor("#F5F5F5");

    @SuppressWarnings("unused")
    private final String TAG = LogUtil.makeLogTag(PlanningView.class) + hashCode();

    private OnItineraryClickListener mOnItineraryClickListener;

    @SuppressWarnings("FieldCanBeLocal")
    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidate();
        }
    };

    /**
     * Formats header labels as 24-hour hours and minutes, whatever the device locale.
     */
    private final DateFormat mHourFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private final List<Itinerary> mItineraries = new ArrayList<>();
    /**
     * Holds the ItineraryItem of each itinerary in the same order as mItineraries and the child
     * views, so index i addresses all three in onLayout.
     */
    private List<ItineraryItem> mItineraryItems;

    private final TextPaint mTitlePaint;
    private final TextPaint mTextPaint;
    private final Paint mLinePaint;
    private final Paint mNowLinePaint;
    private final Paint mRowItemPaint;
    /**
     * Full line height of the body text: the ascent is negative, so its absolute value plus the
     * descent.
     */
    private final float mTextHeight;

    /**
     * mBounds is the grid area inside the half-label insets, mContentBounds is that area below the
     * header, mTitleBounds is the header band that onScrollTo moves with the scroll, and
     * mFooterBounds is where the footer drawable goes.
     */
    private final RectF mBounds = new RectF();
    private final RectF mContentBounds = new RectF();
    private final Rect mTitleBounds = new Rect();
    private final Rect mFooterBounds = new Rect();

    /**
     * Visible range in epoch milliseconds, aligned to column boundaries by setItineraries;
     * mDuration is its length and is divided into the content width in onLayout.
     */
    private long mStartTime;
    private long mEndTime;
    private long mDuration;
    private long mDefaultMillisPerCol;
    private long mMutableDateTime;
    /**
     * mPixelPerMillis is the scale of the laid-out content; mMinPixelPerMillis is the smallest
     * allowed scale, which onMeasure uses to set a minimum width.
     */
    private float mPixelPerMillis;
    private float mMinPixelPerMillis;
    /**
     * Measured height of the last child measured; drawOddChildBackground uses it for every row.
     */
    private int mChildHeight;

    private final int mContentPaddingLeft;
    private final int mContentPaddingTop;
    private final int mContentPaddingRight;
    private int mContentPaddingBottom;
    private final int mContentPaddingTitle;
    private float mColWidth;
    private float mMinColWidth;
    private Drawable mFooterDrawable;

    /**
     * Height and half width of a sample HH:mm label; the half width is inset on both sides so
     * labels centred on the first and last grid lines stay inside the view.
     */
    private final float mColTitleHeight;
    private final float mColTitleHalfWidth;

    public PlanningView(Context context) {
        this(context, null);
    }

    public PlanningView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlanningView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A LinearLayout skips onDraw by default, and the grid, row shading and footer are drawn
        // there.
        setWillNotDraw(false);
        setOrientation(VERTICAL);

        final Resources res = context.getResources();
        final float density = res.getDisplayMetrics().scaledDensity;

        mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        mTitlePaint.setTextSize(density * 14);
        mTitlePaint.setColor(Color.parseColor("#424242"));

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(density * 14);
        mTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        mTextPaint.setColor(Color.parseColor("#424242"));

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.parseColor("#E0E0E0"));

        mNowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNowLinePaint.setColor(Color.parseColor("#EF9A9A"));
        mNowLinePaint.setStrokeWidth(1.0f * density);

        mRowItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRowItemPaint.setColor(ODD_ROW_COLOR);

        mTextHeight = Math.abs(mTextPaint.ascent()) + mTextPaint.descent();

        mMutableDateTime = System.currentTimeMillis();

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlanningView,
                defStyle, 0);

        mContentPaddingLeft = a.getDimensionPixelOffset(R.styleable.PlanningView_contentPaddingLeft, 0);
        mContentPaddingTop = a.getDimensionPixelOffset(R.styleable.PlanningView_contentPaddingTop, 0);
        mContentPaddingRight = a
                .getDimensionPixelOffset(R.styleable.PlanningView_contentPaddingRight, 0);
        mContentPaddingBottom = a
                .getDimensionPixelOffset(R.styleable.PlanningView_contentPaddingBottom, 0);
        mContentPaddingTitle = a
                .getDimensionPixelOffset(R.styleable.PlanningView_contentPaddingTitle, 0);

        float minColWidth = a.getDimensionPixelOffset(R.styleable.PlanningView_minColWidth, 0);

        mFooterDrawable = a.getDrawable(R.styleable.PlanningView_footer);
        if (mFooterDrawable != null) {
            mFooterBounds.set(0, 0, mFooterDrawable.getIntrinsicWidth(), mFooterDrawable.getIntrinsicHeight());
        }

        a.recycle();

        // The current time serves as a sample label for measuring the header text.
        final String colTitle = mHourFormat.format(mMutableDateTime);
        mColTitleHalfWidth = mTitlePaint.measureText(colTitle) / 2;

        final Rect colTitleRect = new Rect();
        mTitlePaint.getTextBounds(colTitle, 0, colTitle.length(), colTitleRect);
        mColTitleHeight = colTitleRect.height();

        // A column must fit one and a half labels: a 40 px label gives a 60 px minimum, unless the
        // minColWidth attribute is larger.
        mMinColWidth = Math.max(minColWidth, 1.5f * mColTitleHalfWidth * 2);
    }

    /**
     * Pour gérer le clic sur un itinéraire.
     */
    public void setOnItineraryClickListener(OnItineraryClickListener onItineraryClickListener) {
        // Only rows created by a later setItineraries call get the click handler, so set the
        // listener first.
        mOnItineraryClickListener = onItineraryClickListener;
    }

    /**
     * Pour effacer tous les itinéraires.
     */
    public void clear() {
        // Removes the rows and itineraries but keeps the computed time range and item list until
        // the next setItineraries.
        removeAllViews();
        mItineraries.clear();
    }

    /**
     * Défini la marge inférieure.
     *
     * @param paddingBottom la marge inférieure.
     */
    public void setContentPaddingBottom(final int paddingBottom) {
        mContentPaddingBottom = paddingBottom;
        // onMeasure adds this padding to the height; the last row's bottom margin only picks it up
        // at the next setItineraries.
        requestLayout();
    }

    /**
     * Défini les itinéraires à afficher.
     *
     * @param itineraries les itinéraires.
     */
    public void setItineraries(final List<Itinerary> itineraries) {
        // Replaces all rows; every itinerary must have an ItineraryItem, otherwise a
        // NullPointerException is thrown before any row is inflated.
        clear();
        mItineraries.addAll(itineraries);
        mItineraryItems = new ArrayList<>(mItineraries.size());
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Itinerary itinerary : mItineraries) {
            final ItineraryItem itineraryItem = itinerary.getItineraryItem();
            if (itineraryItem == null) {
                throw new NullPointerException("ItineraryItem must not be null.");
            }
            mItineraryItems.add(itineraryItem);
        }

        // Set the visible time range.
        mDefaultMillisPerCol = roundMillisPerCol(getAverageDuration(mItineraryItems));
        mStartTime = getStartTime(mItineraryItems);
        mStartTime = roundLowerTime(mStartTime, mDefaultMillisPerCol);
        mEndTime = getEndTime(mItineraryItems);
        mEndTime = roundUpperTime(mEndTime, mDefaultMillisPerCol);
        mDuration = mEndTime - mStartTime;

        // Compute the minimum pixel per millisecond.
        final long clampedMinMillisPerCol = clamp(1000 * 60 * 10,
                getMinDuration(mItineraryItems), 1000 * 60 * 15);
        mMinPixelPerMillis = mMinColWidth / clampedMinMillisPerCol;

        final long md = mDefaultMillisPerCol;
        final float px = mMinPixelPerMillis;

        // Create the content view.
        final Context context = getContext();
        for (int i = 0; i < itineraries.size(); i++) {
            final Itinerary itinerary = itineraries.get(i);
            final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.list_item_planning_view, this, false);
            // Each row's handler captures its own loop index.
            if (mOnItineraryClickListener != null) {
                final int position = i;
                view.setOnClickListener(v -> mOnItineraryClickListener.onItineraryClick(position));
            }
            // Margins are set after adding: the first row is pushed below the header band and the
            // last row gets the bottom padding as its margin, so a single row gets only the top
            // margin.
            addView(view);

            // Layout margins.
            if (i == 0) {
                ((MarginLayoutParams) view.getLayoutParams()).topMargin = (int) (mContentPaddingTop
                        + mColTitleHeight + mContentPaddingTitle * 2);
            } else if (i == (mItineraryItems.size() - 1)) {
                ((MarginLayoutParams) view.getLayoutParams()).bottomMargin = mContentPaddingBottom;
            }

            // Set view values.
            final ItineraryItemView itineraryView = ((ItineraryItemView) view.findViewById(R.id.itineraryView));
            itineraryView.setItinerary(itinerary);

            final TextView itineraryTime = ((TextView) view.findViewById(R.id.itineraryTime));
            // Duration is formatted from seconds; start and end are shown as device-formatted
            // times of day.
            itineraryTime.setText(FormatUtils.formatMinutesFromSec(context, itinerary.getDuration(TimeUnit.SECONDS)));

            final TextView itineraryStart = ((TextView) view.findViewById(R.id.itineraryStart));
            itineraryStart.setText(DateUtils.formatDateTime(context, itinerary.getStartTime(), DateUtils.FORMAT_SHOW_TIME));

            final TextView itineraryEnd = (TextView) view.findViewById(R.id.itineraryEnd);
            itineraryEnd.setText(DateUtils.formatDateTime(context, itinerary.getEndTime(), DateUtils.FORMAT_SHOW_TIME));
        }

        // Triggers onMeasure and onLayout, which compute the width, scale and row paddings for the
        // new range.
        requestLayout();
    }

    /**
     * Truncates to the previous column boundary counted from the epoch; a time already on a
     * boundary is unchanged.
     */
    private static long roundLowerTime(final long time, final long millisPerCol) {
        return time - time % millisPerCol;
    }

    /**
     * Moves to the next column boundary; unlike roundLowerTime, a time already on a boundary moves
     * up a full column, e.g. minute 60 with 15 minute columns gives 75.
     */
    private static long roundUpperTime(final long time, final long millisPerCol) {
        return time + (millisPerCol - (time % millisPerCol));
    }

    /**
     * Drops seconds and milliseconds.
     */
    private static long roundToMinutes(final long time) {
        return time - time % (1000 * 60);
    }

    /**
     * Earliest start over all items, truncated to the minute; the search starts from
     * Long.MAX_VALUE, so an empty list yields that value truncated.
     */
    private static long getStartTime(final List<ItineraryItem> itineraryItems) {
        long result = Long.MAX_VALUE;
        for (ItineraryItem item : itineraryItems) {
            if (item.getStartMillis() < result) {
                result = item.getStartMillis();
            }
        }
        return roundToMinutes(result);
    }

    private static long getEndTime(final List<ItineraryItem> itineraryItems) {
        long result = Long.MIN_VALUE;
        for (ItineraryItem item : itineraryItems) {
            if (item.getEndMillis() > result) {
                result = item.getEndMillis();
            }
        }
        return roundToMinutes(result);
    }

    /**
     * Smallest average leg duration; an empty list gives Long.MAX_VALUE, which the clamp in
     * setItineraries brings down to 15 minutes.
     */
    private static long getMinDuration(final List<ItineraryItem> itineraryItems) {
        long result = Long.MAX_VALUE;
        for (ItineraryItem item : itineraryItems) {
            result = Math.min(result, item.getAverageLegDuration());
        }
        return result;
    }

    /**
     * Mean total duration using integer division; 0 for an empty list, which roundMillisPerCol
     * turns into 10 minute columns.
     */
    private static long getAverageDuration(final List<ItineraryItem> itineraryItems) {
        long result = 0;

        if (itineraryItems.isEmpty()) {
            return result;
        }

        for (ItineraryItem item : itineraryItems) {
            result += item.getDuration();
        }

        return result / itineraryItems.size();
    }

    /**
     * Draws behind the children in this order: shading of alternate rows, grid lines, current-time
     * line, footer; the rows are then drawn on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawOddChildBackground(mContentBounds, canvas);
        drawTimeGrid(mBounds, canvas);
        drawNowLine(mBounds, canvas);
        drawFooter(canvas);
    }

    private void drawFooter(Canvas canvas) {
        if (mFooterDrawable == null) {
            return;
        }
        mFooterDrawable.draw(canvas);
    }

    /**
     * Runs after the children are drawn so the header band covers any row content scrolled under
     * it: clipped to that band, it paints white, repeats the grid and current-time line, then
     * draws the labels.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        canvas.save();
        canvas.clipRect(0, mTitleBounds.top, canvas.getWidth(), mTitleBounds.bottom);
        canvas.drawColor(Color.WHITE);
        // The separator under the header appears only once the band has moved down, meaning the
        // content is scrolled.
        if (mTitleBounds.top > 0) {
            canvas.drawLine(0, mTitleBounds.bottom, canvas.getWidth(),
                    mTitleBounds.bottom, mLinePaint);
        }
        drawTimeGrid(mBounds, canvas);
        drawNowLine(mBounds, canvas);
        drawTimeLabels(mTitleBounds, canvas);
        canvas.restore();
    }

    /**
     * Vertical lines one column apart from bounds.left; the half-column slack on xmax lets the
     * line at bounds.right be drawn even when the summed float x overshoots it slightly.
     */
    private void drawTimeGrid(final RectF bounds, Canvas canvas) {
        long time = mStartTime;
        mMutableDateTime = time;
        float x = bounds.left;
        final float xmax = bounds.right + (mColWidth / 2);

        final float y1 = bounds.top;
        final float y2 = bounds.bottom;

        while (x <= xmax) {
            canvas.drawLine(x, y1, x, y2, mLinePaint);
            x += mColWidth;
            time += mDefaultMillisPerCol;
            mMutableDateTime = time;
        }
    }

    /**
     * Centres each label on its grid line, stepping time and x together exactly as drawTimeGrid
     * does; vertically, the text height is centred in the band.
     */
    private void drawTimeLabels(Rect bounds, Canvas canvas) {
        long time = mStartTime;
        mMutableDateTime = time;
        String label = mHourFormat.format(mMutableDateTime);

        final float halfLabelWidth = mTextPaint.measureText(label) / 2.0f;
        final float centerY = (bounds.height() + mTextHeight) / 2;

        float x = bounds.left;
        final float xmax = bounds.right + (mColWidth / 2);

        while (x <= xmax) {
            canvas.drawText(mHourFormat.format(mMutableDateTime), x - halfLabelWidth, bounds.top
                    + centerY, mTitlePaint);
            x += mColWidth;
            time += mDefaultMillisPerCol;
            mMutableDateTime = time;
        }
    }

    /**
     * Nothing is drawn when now lies outside the range; otherwise now maps to x at the current
     * scale, e.g. 30 minutes after start at 0.0002 px per ms is 360 px right of bounds.left.
     */
    private void drawNowLine(final RectF bounds, final Canvas canvas) {
        long nowTime = System.currentTimeMillis();

        if (nowTime < mStartTime || nowTime > mEndTime) {
            return;
        }

        final float x = bounds.left + (nowTime - mStartTime) * mPixelPerMillis;
        canvas.drawLine(x, 0, x, canvas.getHeight(), mNowLinePaint);
    }

    /**
     * Shades rows 0, 2, 4 and so on from the content top, each one mChildHeight tall.
     */
    private void drawOddChildBackground(RectF bounds, Canvas canvas) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i += 2) {
            float y = bounds.top + mChildHeight * i;
            canvas.drawRect(0, y, canvas.getWidth(), y + mChildHeight, mRowItemPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        getContext().registerReceiver(mTimeChangedReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getContext().unregisterReceiver(mTimeChangedReceiver);
    }

    /**
     * Width is the range at the minimum scale plus the label insets and paddings, never narrower
     * than the parent; height is the row heights plus paddings, header and footer, never shorter
     * than the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Get the ScrollView dimensions.
        final View container = ((View) getParent());
        // Before the parent is laid out these sizes are 0, and the max calls below then leave the
        // computed sizes unchanged.
        final int scrollContainerWidth = container.getWidth();
        final int scrollContainerHeight = container.getHeight();

        float measuredWidth = width;
        float measuredHeight = 0;

        // Compute the measuredWidth, note that we add the column title half width.
        if (mDuration > 0) {
            // E.g. 2 hours at 0.0001 px per ms is 720 px, plus one full label width and both
            // paddings, compared with the container width.
            measuredWidth = Math.max(((mDuration * mMinPixelPerMillis) + mColTitleHalfWidth * 2)
                            + (mContentPaddingLeft + mContentPaddingRight), scrollContainerWidth
            );
        }

        // Measure children height.
        final int childCount = getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                final int childWidthSpec = getChildMeasureSpec(
                        MeasureSpec.makeMeasureSpec((int) measuredWidth, MeasureSpec.EXACTLY),
                        getPaddingLeft() + getPaddingRight(), child.getLayoutParams().width);
                final int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height);
                child.measure(childWidthSpec, childHeightSpec);
                measuredHeight += child.getMeasuredHeight();
                mChildHeight = child.getMeasuredHeight();
            }
        }

        // Add our content padding.
        measuredHeight += mContentPaddingTop + mContentPaddingBottom;
        // Add our title height.
        measuredHeight += mColTitleHeight + mContentPaddingTitle * 2;

        if (mFooterDrawable != null) {
            // Add our footer height.
            measuredHeight += mFooterDrawable.getIntrinsicHeight();
        }

        measuredHeight = Math.max(measuredHeight, scrollContainerHeight);

        // Recorded first, then the LinearLayout pass runs with both sizes fixed so the rows are
        // laid out at this width.
        setMeasuredDimension((int) measuredWidth, (int) measuredHeight);

        // Final measure.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) measuredHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Derives the drawing areas from the final position, then the scale, column width and per-row
     * paddings; the scale depends on mDuration from setItineraries.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Set the left boundary.
        mBounds.left = l + mContentPaddingLeft + mColTitleHalfWidth;
        // Set the top boundary.
        mBounds.top = t;
        // Set the right boundary.
        mBounds.right = r - mContentPaddingRight - mColTitleHalfWidth;
        // Set the bottom boundary.
        mBounds.bottom = b;
        // Space for the footer is reserved below the grid.
        if (mFooterDrawable != null) {
            mBounds.bottom -= mFooterDrawable.getIntrinsicHeight();
        }

        // Set the title bounds.
        mBounds.round(mTitleBounds);
        // The header band starts at the top of mBounds and is the label height plus padding above
        // and below.
        mTitleBounds.bottom = (int) (mTitleBounds.top + mColTitleHeight + mContentPaddingTitle * 2);

        // Set the content bounds.
        mContentBounds.set(mBounds);
        mContentBounds.top = mTitleBounds.bottom + mContentPaddingTop;

        // Compute pixel per millisecond and column width.
        mPixelPerMillis = mContentBounds.width() / mDuration;
        // The whole range is spread over the content width: 1080 px over 7200000 ms gives 0.00015
        // px per ms, so 15 minute columns are 135 px wide.
        mColWidth = mPixelPerMillis * mDefaultMillisPerCol;

        // Set the padding of each row.
        if (mItineraryItems == null || mItineraryItems.isEmpty()) {
            return;
        }

        // Row paddings leave each itinerary view covering only its own time span: the left padding
        // grows with the gap after mStartTime and the right padding with the gap before mEndTime,
        // each on top of the label inset.
        final float left = mContentPaddingLeft + mColTitleHalfWidth;
        final float right = mContentPaddingRight + mColTitleHalfWidth;
        for (int i = 0; i < mItineraries.size(); i++) {
            final ItineraryItem item = mItineraryItems.get(i);
            final View view = getChildAt(i);
            final long pStart = item.getStartMillis() - mStartTime;
            final long pEnd = mEndTime - item.getEndMillis();
            view.setPadding((int) (left + pStart * mPixelPerMillis), 0,
                    (int) (right + pEnd * mPixelPerMillis), 0);
        }
    }

    /**
     * Called by the scroll container with its scroll offsets; moving the header to the top offset
     * keeps it pinned, and the footer is centred in the visible width at the bottom of the
     * content.
     */
    @Override
    public void onScrollTo(int l, int t) {
        mTitleBounds.offsetTo(mTitleBounds.left, t);
        invalidate(mTitleBounds);

        if (mFooterDrawable != null) {
            int footerLeft = (int) (l + (((View) getParent()).getWidth() - mFooterBounds.width()) / 2.0f);
            int footerTop = (int) mContentBounds.bottom;
            mFooterBounds.offsetTo(footerLeft, footerTop);
            mFooterDrawable.setBounds(mFooterBounds);
        }
    }

    /**
     * Défini une valeur dans un encadrement.
     */
    private static long clamp(long value, long a, long b) {
        // Bounds a between value as the lower limit and b as the upper limit: clamp(600000,
        // 300000, 900000) is 600000 and clamp(600000, 1200000, 900000) is 900000.
        return a < value ? value : a > b ? b : a;
    }

    /**
     * Arrondir la durée d'un itinéraire.
     */
    private static long roundMillisPerCol(final long averageDuration) {
        // Picks the column length from the average duration: 30 minutes above 45 minutes, 15 above
        // 15 minutes, otherwise 10; an average of 20 minutes gives 15 minute columns.
        long result;

        if (averageDuration > 45 * 60 * 1000) {
            result = 30 * 60 * 1000;
        } else if (averageDuration > 15 * 60 * 1000) {
            result = 15 * 60 * 1000;
        } else {
            result = 10 * 60 * 1000;
        }

        return result;
    }
}
