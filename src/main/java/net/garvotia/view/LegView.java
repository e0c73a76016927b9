/*
 * Draws one itinerary leg as a custom text view. It shows a vertical coloured line from a start
 * cell holding the leg icon down to an end dot, with the start and end names and times, a
 * description, up to three intermediate stops, and, for bus or tram legs, a tappable shortcut icon
 * with a ripple. setLeg copies strings, icon and colours from the leg. onSizeChanged turns them
 * into bounding rectangles, onMeasure derives the height from the same row arithmetic, and onDraw
 * paints only from those rectangles. setIsLast should be called before setLeg, and setLeg before
 * the view is first sized, because onSizeChanged reads mLeg.
 */
package net.garvotia.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.data.model.Itinerary;
import net.garvotia.drawable.IconDrawable;
import net.garvotia.drawable.RouteDrawable;
import net.garvotia.utils.ColorUtils;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.RouteDecorationUtils;

/**
 * Extends the compat text view but paints its own content in onDraw before calling the superclass,
 * so any text set on the view itself is drawn on top of the custom drawing.
 */
public class LegView extends AppCompatTextView {


    /**
     * Vertical gap (16dp) between the start block and the rows below it; also the horizontal gap
     * between the shape column and the text column.
     */
    private int mRowDivider;
    /**
     * 8dp gap used around the title text height, between the shortcut and the start time, and as
     * the initial downward offset of the end time.
     */
    private int mTextPadding;
    /**
     * 8dp gap between consecutive intermediate stop rows.
     */
    private int mIntermediateRowDivider;
    /**
     * Side of the square shape column: 40dp, or the width of "AA" in the letter paint if that is
     * wider.
     */
    private float mShapeWidth;
    /**
     * Square cells for the leg icon and the end dot; the solid line runs between their centres.
     */
    private final RectF mFromShapeBounds = new RectF();
    private final RectF mToShapeBounds = new RectF();

    private int mColor;
    /**
     * When empty, the accessibility text uses the short start-only form; otherwise it uses the
     * get-on/get-off form.
     */
    private String mFromLetter;
    private float mStrokeWidth;
    /**
     * Stroke paint shared by the line, the dotted segment and the dots; the dot helpers switch it
     * to FILL and back, and each helper sets its own colour before drawing.
     */
    private Paint mPaint;

    private String mFromName;
    private final RectF mFromNameBounds = new RectF();
    private String mFromDesc;
    private final RectF mFromDescBounds = new RectF();
    private String mFromTime;
    private final RectF mFromTimeBounds = new RectF();

    private String mToName;
    private final RectF mToNameBounds = new RectF();
    private String mToTime;
    private final RectF mToTimeBounds = new RectF();

    /**
     * Both the hit area and the draw area of the shortcut; it is empty when the leg is not bus or
     * tram, which hides the icon and lets touches fall through to the text view.
     */
    private final RectF mFromShortcutBounds = new RectF();
    /**
     * Theme ripple drawn behind the shortcut; its callback is this view and verifyDrawable accepts
     * it, so its state animations can invalidate the view.
     */
    private final Drawable mSelectableBackground;
    private Drawable mShortcutDrawable;

    private float mShortcutSize;
    /**
     * Title line height plus mTextPadding above and below; also the height of each intermediate
     * stop row.
     */
    private float mTitleTextHeight;
    private float mDescTextHeight;
    /**
     * Icon drawn centred in the start cell; null for a non-walk, non-bicycle leg without a route
     * code.
     */
    private Drawable mDrawable;
    /**
     * Fill of the intermediate dots and colour of the dotted segment: equal to mColor for walk and
     * bicycle legs, a lighter variant of the route colour otherwise.
     */
    private int mLightColor;

    private TextPaint mTextPaint;
    private TextPaint mDescTextPaint;
    private TextPaint mTimeFromPaint;
    private TextPaint mTimeToPaint;
    private TextPaint mLetterPaint;

    /**
     * Cursor rectangles that drawIntermediateStops moves down row by row on every draw, after
     * first resetting their position.
     */
    private final RectF mIntermediateNameBounds = new RectF();
    private final RectF mIntermediateShapeBounds = new RectF();
    private float mIntermediateStrokeWidth;
    private float mIntermediateBorderWidth;
    /**
     * 16dp of extra height reserved after the first intermediate stop when stops are elided.
     */
    private float mIntermediateEllipseHeight;
    private boolean mDrawIntermediateEllipse;
    private final Rect mRect = new Rect();

    /**
     * State set applied to the ripple while the shortcut is pressed.
     */
    private static int[] PRESSED_STATE = { android.R.attr.state_enabled, android.R.attr.state_pressed,
            android.R.attr.state_focused };

    private OnShortcutClickListener mShortcutClickListener;
    /**
     * Set on ACTION_DOWN to whether the gesture began on the shortcut; it decides how ACTION_UP is
     * handled.
     */
    private boolean mShortcutPressed;

    private Itinerary.Leg mLeg;

    /**
     * Stops actually displayed, at most three, rebuilt on each setLeg call.
     */
    private final List<Itinerary.Place> mIntermediateStops = new ArrayList<>(0);
    private boolean mIsLast;
    private boolean mIsWalkLeg;

    public interface OnShortcutClickListener {
        void onShortcutClick(Itinerary.Leg leg);
    }

    @SuppressWarnings("unused")
    public LegView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public LegView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All sizes are converted to pixels from the display density; text sizes use scaledDensity so
     * they follow the user's font scale.
     */
    public LegView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(
                new int[] {R.attr.selectableItemBackgroundBorderless});
        // Reads the theme's borderless selectable background.
        mSelectableBackground = attributes.getDrawable(0);
        mSelectableBackground.setCallback(this);
        // The typed array is recycled only after the drawable has been read from it.
        attributes.recycle();

        // Example at density 2.0: stroke 6px, text padding 16px, row divider 32px, intermediate
        // divider 16px, ellipsis height 32px.
        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        mStrokeWidth = 3f * metrics.density;
        mIntermediateStrokeWidth = 3f * metrics.density;
        mIntermediateBorderWidth = 2f * metrics.density;
        mIntermediateEllipseHeight = 16f * metrics.density;
        mTextPadding = Math.round(8 * metrics.density);
        mRowDivider = Math.round(16 * metrics.density);
        mIntermediateRowDivider = Math.round(8 * metrics.density);


        final Typeface letterTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTypeface(getTypeface());
        mTextPaint.setTextSize(16f * metrics.scaledDensity);

        // The copy constructor brings over the anti-alias flag and settings, so only the size and
        // colour differ from the title paint.
        mDescTextPaint = new TextPaint(mTextPaint);
        mDescTextPaint.setTypeface(getTypeface());
        mDescTextPaint.setTextSize(14f * metrics.scaledDensity);
        mDescTextPaint.setColor(Color.GRAY);

        mTimeFromPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTimeFromPaint.setTypeface(getTypeface());
        mTimeFromPaint.setTextSize(14f * metrics.scaledDensity);

        // The end-time paint differs from the start-time paint only in its grey colour.
        mTimeToPaint = new TextPaint(mTimeFromPaint);
        mTimeToPaint.setTypeface(getTypeface());
        mTimeToPaint.setColor(Color.GRAY);

        mLetterPaint = new TextPaint(mTextPaint);
        mLetterPaint.setTypeface(letterTypeface);
        mLetterPaint.setTextSize(18f * metrics.scaledDensity);


        // At density 2.0 the shape column is 80px wide unless "AA" at 18sp measures wider.
        mShapeWidth = Math.max(mLetterPaint.measureText("AA"), Math.round(40 * metrics.density));
        mTitleTextHeight = mTextPaint.descent() - mTextPaint.ascent() + mTextPadding * 2;
        mDescTextHeight = mDescTextPaint.descent() - mDescTextPaint.ascent();


        // The shortcut icon is kept at its intrinsic size; drawDrawable centres it inside
        // mFromShortcutBounds.
        mShortcutDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_leg_shortcut);
        mShortcutDrawable.setBounds(0, 0, mShortcutDrawable.getIntrinsicWidth(),
                mShortcutDrawable.getIntrinsicHeight());

        mShortcutSize = 48f * metrics.density;
        // Placeholder square; onSizeChanged either moves it beside the start time or empties it.
        mFromShortcutBounds.set(0, 0, mShortcutSize, mShortcutSize);
    }

    public void setShortcutClickListener(final OnShortcutClickListener listener) {
        mShortcutClickListener = listener;
    }

    /**
     * Fills the display fields from the leg and picks the icon, description and colours by mode,
     * then relayouts; the walk branch and isTwoLines read mIsLast, so setIsLast must come first.
     */
    public void setLeg(final Itinerary.Leg leg) {
        mLeg = leg;

        mFromName = leg.getFromName();
        // Start and end times are formatted as time of day only, following the device's time
        // format.
        mFromTime = DateUtils.formatDateTime(getContext(), leg.getStartTime(), DateUtils.FORMAT_SHOW_TIME);

        mToName = leg.getToName();
        mToTime = DateUtils.formatDateTime(getContext(), leg.getEndTime(), DateUtils.FORMAT_SHOW_TIME);

        // Cleared first so a reused view does not keep the previous leg's stops; when the leg has
        // no stop list, the list stays empty and the ellipsis flag keeps its earlier value.
        mIntermediateStops.clear();
        if (leg.getIntermediateStops() != null) {
            final int intermediateSize =  leg.getIntermediateStops().size();
            // Au-delà de 3 arrêts : le premier et les deux derniers, séparés par des pointillés
            if (intermediateSize > 3) {
                // Example: stops [A, B, C, D, E] become [A, D, E], and the ellipsis flag makes the
                // dotted gap follow A.
                mIntermediateStops.addAll(leg.getIntermediateStops().subList(0, 1));
                mIntermediateStops
                        .addAll(leg.getIntermediateStops().subList(intermediateSize - 2, intermediateSize));
                mDrawIntermediateEllipse = true;
            } else {
                mIntermediateStops.addAll(leg.getIntermediateStops());
                mDrawIntermediateEllipse = false;
            }
        }

        final Resources resources = getContext().getResources();
        switch (leg.getMode()) {
            case "WALK":
                // A walk leg that is not last shows "go to" its destination as its title; a last
                // walk leg keeps the start name and, since isTwoLines is then true, also draws its
                // end row.
                if (!mIsLast) {
                    mFromName = getContext().getString(R.string.ui_itineraries_goTo, leg.getToName());
                }
                // Description: distance and duration in minutes joined by formatWithDot.
                mFromDesc = FormatUtils.formatWithDot(FormatUtils.formatMeters(getContext(),
                                leg.getDistance()),
                        FormatUtils.formatMinutesFromSec(getContext(),
                                leg.getDuration(TimeUnit.SECONDS)));

                final int colorWalk = resources.getColor(R.color.walkTime);
                final int colorPlanningDrawable = resources.getColor(R.color.planningDrawable);
                mDrawable = new IconDrawable(getContext(),
                        colorWalk,
                        R.drawable.ic_planner_walk_20dp,
                        colorPlanningDrawable);
                setColor(colorWalk);
                mLightColor = mColor;
                // With mIsLast false this makes isTwoLines false, so only the start block is
                // measured and drawn.
                mIsWalkLeg = true;
                break;

            case "BICYCLE":
                mFromDesc = FormatUtils.formatWithDot(FormatUtils.formatMeters(getContext(),
                                leg.getDistance()),
                        FormatUtils.formatMinutesFromSec(getContext(),
                                leg.getDuration(TimeUnit.SECONDS)));

                final int colorBicloo = resources.getColor(R.color.bicloo);

                mDrawable = new IconDrawable(getContext(),
                        colorBicloo,
                        R.drawable.ic_planner_bike_20dp,
                        Color.WHITE);
                setColor(colorBicloo);
                mLightColor = mColor;
                mIsWalkLeg = false;
                break;

            // For a mode other than walk or bicycle, a leg with no route code gets no route icon;
            // its description and colours are still taken from the leg.
            default:
                // The route colour falls back to black when the leg provides none.
                final int route_color = leg.getRouteColor(Color.BLACK);
                if (leg.getRouteCode() != null) {
                    final int decorationId = RouteDecorationUtils.getDecorationResId(leg.getRouteDecoration());

                    mDrawable = new RouteDrawable(getContext(), route_color, leg.getRouteLetter(), decorationId);
                } else {
                    mDrawable = null;
                }
                mFromDesc = FormatUtils.formatDirection(leg.getHeadsign());

                // The letter paint takes the route's text colour, white by default.
                mLetterPaint.setColor(leg.getRouteTextColor(Color.WHITE));
                setColor(route_color);
                mLightColor = ColorUtils.getLighterColor(route_color);
                mIsWalkLeg = false;
                break;
        }

        // Height depends on mode and stop count, so a new layout is requested; if the view already
        // has a width, bounds are rebuilt at once, since onSizeChanged is not called again for an
        // unchanged size.
        requestLayout();
        if (getWidth() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            invalidate();
        }
    }

    public void setIsLast(final boolean isLast) {
        mIsLast = isLast;
    }

    /**
     * True for every non-walk leg and for a last walk leg; it decides whether the end row, line
     * and intermediate stops are measured and drawn.
     */
    public boolean isTwoLines() {
        return !mIsWalkLeg || mIsLast;
    }

    private void setColor(final int color) {
        mColor = color;
        mPaint.setColor(mColor);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mSelectableBackground;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both squares start at the padded top-left corner; the end square is moved down once the
        // gap is known.
        mFromShapeBounds.set(getPaddingLeft(),
                getPaddingTop(),
                getPaddingLeft() + mShapeWidth,
                getPaddingTop() + mShapeWidth);

        mToShapeBounds.set(getPaddingLeft(),
                getPaddingTop(),
                getPaddingLeft() + mShapeWidth,
                getPaddingTop() + mShapeWidth);

        // Bounds des temps
        getTextBound(mFromTime, mTimeFromPaint, mFromTimeBounds);
        // getTextBound anchors the rectangle at the origin, so this right-aligns the start time
        // against the right padding; its height is then set to the start square.
        mFromTimeBounds.offsetTo(w - getPaddingRight() - mFromTimeBounds.width(), 0);
        mFromTimeBounds.top = mFromShapeBounds.top;
        mFromTimeBounds.bottom = mFromShapeBounds.bottom;

        getTextBound(mToTime, mTimeFromPaint, mToTimeBounds);
        // Right-aligned and pushed down by mTextPadding; it is moved onto the end row further
        // down.
        mToTimeBounds.offset(w - getPaddingRight() - mToTimeBounds.width(), mTextPadding);

        // Names may extend no further right than the leftmost time minus the text padding.
        final float widthMax = Math.min(mFromTimeBounds.left, mToTimeBounds.left) - mTextPadding;

        if (mLeg.isBusOrTramMode()) {
            // Shortcut square: mShortcutSize wide, placed left of the start time with a
            // mTextPadding gap and top-aligned with the start square.
            mFromShortcutBounds.top = (int) mFromShapeBounds.top;
            mFromShortcutBounds.left = (int) (mFromTimeBounds.left - mShortcutSize - mTextPadding);
            mFromShortcutBounds.right = (int) mFromTimeBounds.left - mTextPadding;
            mFromShortcutBounds.bottom = (int) mFromTimeBounds.top + mShortcutSize;
        } else {
            mFromShortcutBounds.setEmpty();
        }

        // The start name stops before the shortcut when there is one, otherwise at widthMax.
        final float fromNameRight = mFromShortcutBounds.isEmpty()
                ? widthMax
                : mFromShortcutBounds.left - mTextPadding;

        // Text column begins mRowDivider to the right of the shape column.
        final float fromTextLeft = mFromShapeBounds.right + mRowDivider;

        getTextBound(mFromName, mTextPaint, mFromNameBounds);
        mFromNameBounds.left = fromTextLeft;
        mFromNameBounds.right = fromNameRight;
        mFromNameBounds.top += getPaddingTop();
        // The name box is shifted below the top padding and extended by mTextPadding at the
        // bottom, which places the description lower.
        mFromNameBounds.bottom += getPaddingTop() + mTextPadding;

        if (mFromDesc != null) {
            getTextBound(mFromDesc, mTextPaint, mFromDescBounds);
            // The description sits directly under the name and has the same left and right limits.
            mFromDescBounds.offsetTo(mFromNameBounds.left, mFromNameBounds.bottom);
            mFromDescBounds.right = fromNameRight;
        }
        // The start square and the time cell are stretched to the bottom of the description, so
        // the icon and the time are centred across the name and description block.
        mFromShapeBounds.bottom = mFromDescBounds.bottom;
        mFromTimeBounds.bottom = mFromDescBounds.bottom;
        mIntermediateShapeBounds.bottom = mIntermediateShapeBounds.top + mTitleTextHeight;

        if (!mFromShortcutBounds.isEmpty()) {
            // The shortcut's hit area and ripple also reach the bottom of the description.
            mFromShortcutBounds.bottom  = (int) mFromDescBounds.bottom;
        }

        getTextBound(mToName, mTextPaint, mToNameBounds);
        mToNameBounds.left = fromTextLeft;
        mToNameBounds.right = widthMax;
        mToNameBounds.top += mToShapeBounds.top;
        mToNameBounds.bottom += mToNameBounds.top;
        mToTimeBounds.top = mToShapeBounds.top;
        mToTimeBounds.bottom = mToShapeBounds.bottom;
        mToNameBounds.bottom = mToShapeBounds.bottom;

        // Gap from the bottom of the start block to the top of the end square. Example with two
        // stops and no ellipsis: mRowDivider + 2 × mTitleTextHeight + 1 × mIntermediateRowDivider.
        // With no stops the last term is negative, leaving mRowDivider − mIntermediateRowDivider.
        float verticalDivider = mRowDivider;
        if (isTwoLines()) {
            final int intermediateStopsSize = mIntermediateStops.size(); 
            verticalDivider += mTitleTextHeight * intermediateStopsSize
                    + mIntermediateRowDivider * (intermediateStopsSize - 1);
            if (mDrawIntermediateEllipse) {
                verticalDivider += mIntermediateEllipseHeight;
            }
        }
        // The end square, name and time are moved together onto the end row.
        mToShapeBounds.offsetTo(mFromShapeBounds.left, mFromShapeBounds.bottom + verticalDivider);
        mToNameBounds.offsetTo(mToNameBounds.left, mToShapeBounds.top);
        mToTimeBounds.offsetTo(mToTimeBounds.left, mToShapeBounds.top);

        // Intermediate cursors take their size from the start name and start squares with one row
        // of height; drawIntermediateStops repositions them before use.
        mIntermediateNameBounds.set(mFromNameBounds);
        mIntermediateNameBounds.bottom = mIntermediateNameBounds.top + mTitleTextHeight;
        mIntermediateNameBounds.offsetTo(0, mFromDescBounds.bottom);

        mIntermediateShapeBounds.set(mFromShapeBounds);
        mIntermediateShapeBounds.bottom = mIntermediateShapeBounds.top + mTitleTextHeight;
        mIntermediateShapeBounds.offsetTo(0, mFromDescBounds.bottom);

        // The ripple is drawn over the shortcut area and is empty when there is no shortcut.
        mSelectableBackground.setBounds((int) mFromShortcutBounds.left,
                (int) mFromShortcutBounds.top,
                (int) mFromShortcutBounds.right,
                (int) mFromShortcutBounds.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float heightsum = mTitleTextHeight + mDescTextHeight;
        if (isTwoLines()) {
            final int intermediateStopsSize = mIntermediateStops.size();
            heightsum += mTitleTextHeight * intermediateStopsSize +
                    mIntermediateRowDivider * (intermediateStopsSize - 1)
                    + mRowDivider + mTitleTextHeight;
            if (mDrawIntermediateEllipse) {
                heightsum += mIntermediateEllipseHeight;
            }
        }

        final int minHeight = getPaddingTop() + (int) Math.max(heightsum, mShapeWidth) + getPaddingBottom();
        setMeasuredDimension(widthMeasureSpec, minHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mShortcutPressed = mFromShortcutBounds.contains(event.getX(), event.getY());
                if (mShortcutPressed) {
                    // Hotspots exist from Lollipop on; they start the ripple at the touch point.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mSelectableBackground.setHotspot(event.getX(), event.getY());
                    }
                    mSelectableBackground.setState(PRESSED_STATE);
                    invalidate();
                    return true;
                } else {
                    mSelectableBackground.setState(StateSet.NOTHING);
                    invalidate();
                    return super.onTouchEvent(event);
                }
            // The listener is only reached when the gesture started and ended inside the shortcut
            // bounds; other up events go to the normal text view handling.
            case MotionEvent.ACTION_UP:
                if (!mShortcutPressed) {
                    mSelectableBackground.setState(StateSet.NOTHING);
                    invalidate();
                    return super.onTouchEvent(event);
                }
                if (mFromShortcutBounds.contains(event.getX(), event.getY())) {
                    if (mShortcutClickListener != null) {
                        mShortcutClickListener.onShortcutClick(mLeg);
                    }
                    performClick();
                }
            // No break above: after a shortcut ACTION_UP, control falls through so the pressed
            // state is cleared and the event is consumed here as well.
            case MotionEvent.ACTION_CANCEL:
                mSelectableBackground.setState(StateSet.NOTHING);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move inside the shortcut only moves the ripple hotspot; a move outside, or on
                // older APIs, goes to the superclass even during a shortcut gesture.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && mFromShortcutBounds.contains(event.getX(), event.getY())) {
                    mSelectableBackground.setHotspot(event.getX(), event.getY());
                    return true;
                } else {
                    return super.onTouchEvent(event);
                }
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);

        // Accessibility services see this class's name instead of the text view's.
        event.setClassName(LegView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);

        // Builds the spoken description from the same fields the view draws, instead of the text
        // view's own text.
        final StringBuilder sb = new StringBuilder();

        if (TextUtils.isEmpty(mFromLetter)) {
            sb.append(mFromTime);
            sb.append(":");
            sb.append(mFromName);
            sb.append("\n");
            sb.append(mFromDesc);
            sb.append(".");
        } else {
            sb.append(mFromTime);
            sb.append(":");
            sb.append(getContext().getString(R.string.ui_itineraries_getOn, mFromLetter, mFromName, mFromDesc));
            sb.append(".\n");

            sb.append(mToTime);
            sb.append(":");
            sb.append(getContext().getString(R.string.ui_itineraries_getOff, mToName));
            sb.append(".");
        }

        info.setText(sb);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isTwoLines()) {
            drawLine(canvas, mFromShapeBounds, mToShapeBounds);
            drawIntermediateStops(canvas, mIntermediateStops);
            // The end dot's diameter is 45% of the square's shorter side; with an 80px square the
            // radius is 18px.
            drawDot(canvas, mToShapeBounds, 0.45f);
            drawText(mToName, mToNameBounds, canvas, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
            drawText(mToTime, mToTimeBounds, canvas, mTimeToPaint, Layout.Alignment.ALIGN_NORMAL);
        }

        if (mDrawable != null) {
            drawDrawable(mDrawable, mFromShapeBounds, canvas);
        }

        if (!mFromShortcutBounds.isEmpty()) {
            mSelectableBackground.draw(canvas);
            drawDrawable(mShortcutDrawable, mFromShortcutBounds, canvas);
        }

        drawText(mFromTime, mFromTimeBounds, canvas, mTimeFromPaint, Layout.Alignment.ALIGN_NORMAL);
        drawText(mFromName, mFromNameBounds, canvas, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
        drawText(mFromDesc, mFromDescBounds, canvas, mDescTextPaint, Layout.Alignment.ALIGN_NORMAL);

        super.onDraw(canvas);
    }

    /**
     * Places the cursors one intermediate divider below the description, then draws one bordered
     * dot and name per stop, moving down a row height plus a divider each time, with the ellipsis
     * height added after the first stop when stops are elided; this matches the space reserved in
     * onSizeChanged and onMeasure.
     */
    private void drawIntermediateStops(final Canvas canvas, final List<Itinerary.Place> stops) {
        mIntermediateNameBounds.offsetTo(mFromDescBounds.left,
                mFromDescBounds.bottom + mIntermediateRowDivider);
        mIntermediateShapeBounds.offsetTo(mFromShapeBounds.left,
                mIntermediateNameBounds.top);

        final int stopCount = stops.size();
        for (int i = 0; i < stopCount; i++) {
            final Itinerary.Place stop = stops.get(i);

            // The dotted segment starts at the first dot's centre and is drawn before that dot, so
            // the dot covers its start.
            if (mDrawIntermediateEllipse && i == 0) {
                drawEllipseLine(canvas,
                        mIntermediateShapeBounds.centerX(),
                        mIntermediateShapeBounds.centerY(),
                        mIntermediateShapeBounds.centerY() + mIntermediateShapeBounds.height() + mIntermediateEllipseHeight);
            }

            drawLeg(canvas, mIntermediateShapeBounds, mIntermediateNameBounds, stop);

            if (mDrawIntermediateEllipse && i == 0) {
                mIntermediateShapeBounds.offset(0, mIntermediateEllipseHeight);
                mIntermediateNameBounds.offset(0, mIntermediateEllipseHeight);
            }
            mIntermediateShapeBounds.offset(0, mIntermediateShapeBounds.height() + mIntermediateRowDivider);
            mIntermediateNameBounds.offset(0, mIntermediateNameBounds.height() + mIntermediateRowDivider);
        }
    }

    private void drawLeg(final Canvas canvas,
                         final RectF shapeBounds, final RectF titleBounds,
                         final Itinerary.Place stop) {
        // Each stop is a ring in mColor filled with mLightColor, 35% of the row cell's shorter
        // side across, with its name in the title paint.
        drawBorderedDot(canvas, shapeBounds, mLightColor, 0.35f);
        drawText(stop.getName(), titleBounds, canvas, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
    }

    private void drawLine(final Canvas canvas, final RectF fromBounds, final RectF toBounds) {
        final float left = fromBounds.centerX();
        final float top = fromBounds.centerY();
        final float bottom = toBounds.centerY();

        // Colour and width are set again because the dotted segment and the dot helpers leave
        // mPaint changed.
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        canvas.drawLine(left, top, left, bottom, mPaint);
    }

    private void drawEllipseLine(final Canvas canvas, final float x, final float top, final float bottom) {
        // Dash length is the span divided by the stroke width, with gaps of the same length.
        // Example: a 100px span with a 6px stroke gives dashes of about 16.7px starting at +16.7,
        // +50 and +83.3; the last one ends past the bottom.
        final float ellipseHeight = (bottom - top) / mStrokeWidth;
        mPaint.setColor(mLightColor);
        mPaint.setStrokeWidth(mIntermediateStrokeWidth);

        float from = top + ellipseHeight;
        while (from < bottom) {
            canvas.drawLine(x, from, x, from + ellipseHeight, mPaint);
            from += ellipseHeight * 2;
        }
    }

    private void drawBorderedDot(final Canvas canvas, final RectF bounds, int color, final float ratio) {
        // Outer disc in mColor, then an inner disc in the given colour that is smaller by
        // mIntermediateBorderWidth, leaving a ring of that width. Example: a 60px cell at ratio
        // 0.35 gives radius 10.5px; at density 2.0 the inner disc is 6.5px.
        final float radius = ratio * Math.min(bounds.height(), bounds.width()) / 2;
        final float cx = bounds.centerX();
        final float cy = bounds.centerY();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setColor(color);
        canvas.drawCircle(cx, cy, radius - mIntermediateBorderWidth, mPaint);
        // The paint is set back to STROKE so later line drawing is not filled.
        mPaint.setStyle(Paint.Style.STROKE);
    }

    private void drawDot(final Canvas canvas, final RectF bounds, final float ratio) {
        final float radius = ratio * Math.min(bounds.height(), bounds.width()) / 2;
        final float cx = bounds.centerX();
        final float cy = bounds.centerY();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    private void drawText(final String text,
                          final RectF rect,
                          final Canvas canvas,
                          final TextPaint paint,
                          final Layout.Alignment alignment) {
        // Null text or a rectangle without width draws nothing.
        if (text == null || rect.width() <= 0 ) return;

        final TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
        // Text that does not fit the rectangle's width is cut with a trailing ellipsis.
        final CharSequence ellipsized = TextUtils.ellipsize(text, paint, rect.width(), ellipsize);

        paint.getTextBounds(text, 0, text.length(), mRect);

        final float width = paint.measureText(text);
        final float height = mRect.height();

        final float left;
        // The baseline is the rectangle's centre plus half the glyph height, which centres the
        // text's visible glyphs vertically.
        final float top = rect.centerY() + height / 2;

        switch (alignment) {
            case ALIGN_CENTER:
                left = rect.centerX() - width / 2;
                break;
            case ALIGN_OPPOSITE:
                left = rect.right - width;
                break;
            case ALIGN_NORMAL:
            default:
                left = rect.left;
                break;
        }

        canvas.drawText(ellipsized.toString(), left, top, paint);
    }

    private void drawDrawable(final Drawable drawable, final RectF bounds, final Canvas canvas) {
        // An icon larger than its cell is not drawn at all. A drawable reporting −1 intrinsic size
        // passes this check, leaves destRect empty and is stretched to the whole cell.
        if (bounds.width() < drawable.getIntrinsicWidth()
                || bounds.height() < drawable.getIntrinsicHeight()) {
            return;
        }

        final Rect destRect = new Rect();
        destRect.right = drawable.getIntrinsicWidth();
        destRect.bottom = drawable.getIntrinsicHeight();
        if (destRect.isEmpty()) {
            destRect.right = (int) bounds.width();
            destRect.bottom = (int) bounds.height();
        }

        drawable.setBounds(destRect);

        // The canvas translation that centres the drawable is undone by restore, so later drawing
        // is not shifted.
        canvas.save();
        canvas.translate(
                bounds.centerX() - (destRect.width() / 2),
                bounds.centerY() - (destRect.height() / 2)
        );

        drawable.draw(canvas);

        canvas.restore();
    }

    /**
     * Resets the rectangle to an origin-anchored box as wide as the text and as tall as the font's
     * line height; null text leaves an empty rectangle, and callers move the box into place.
     */
    private static void getTextBound(final String text, final Paint paint, final RectF rect) {
        rect.setEmpty();
        if (text == null) return;

        rect.right = paint.measureText(text);
        rect.bottom = paint.descent() - paint.ascent();
    }
}
