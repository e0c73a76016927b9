/*
 * Draws one itinerary leg straight onto the canvas: a start row with an icon, title, description
 * and departure time, and for most legs a vertical line that passes through up to three
 * intermediate stops down to an arrival row with its own name and time. setLeg turns a leg into
 * strings, colors and a shortened stop list and then requests layout. onMeasure derives the height
 * from the same row counts, onSizeChanged places every bounds rectangle, and onDraw paints only
 * from those rectangles, so setLeg must run before the view is first sized. A single stroke paint
 * is shared by the line, dot and ellipse helpers, and each helper sets the color, style or cap it
 * needs. A touch on the shortcut area drives a borderless ripple and reports the current leg to an
 * optional listener.
 */
package net.garvotia.itineraries.ui;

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
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garvotia.R;
import net.garvotia.core.domain.ContextExtKt;
import net.garvotia.core.domain.FormatUtils;
import net.garvotia.itineraries.data.model.Itinerary;
import net.garvotia.routes.data.model.Route;
import net.garvotia.routes.ui.IconDrawable;
import net.garvotia.routes.ui.RouteDrawable;

import timber.log.Timber;

public class LegView extends AppCompatTextView {

    /**
     * Called from onTouchEvent when an up event lands inside the shortcut bounds. It receives the
     * leg last passed to setLeg.
     */
    public interface OnShortcutClickListener {
        void onShortcutClick(@NonNull Itinerary.Leg leg);
    }

    /**
     * Both start as a square of side mShapeWidth at the top-left padding. onSizeChanged then
     * stretches the start shape down to the description bottom and moves the end shape below the
     * intermediate rows.
     */
    private final RectF mFromShapeBounds = new RectF();
    private final RectF mToShapeBounds = new RectF();

    private final RectF mFromNameBounds = new RectF();
    private final RectF mFromDescBounds = new RectF();
    private final RectF mFromTimeBounds = new RectF();
    private final RectF mToNameBounds = new RectF();
    private final RectF mToTimeBounds = new RectF();
    /**
     * Starts as a 48dp square at the origin and is repositioned or emptied in onSizeChanged. Its
     * emptiness decides whether the shortcut is drawn, and because an empty RectF contains no
     * point, it also decides whether touches are captured.
     */
    private final RectF mFromShortcutBounds = new RectF();

    /**
     * Working rectangles that drawIntermediateStops reseeds on each call and then steps down one
     * row per stop.
     */
    private final RectF mIntermediateNameBounds = new RectF();
    private final RectF mIntermediateShapeBounds = new RectF();

    /**
     * Scratch rectangle for glyph bounds in drawText, reused so that drawing allocates nothing per
     * text.
     */
    private final Rect mRect = new Rect();
    /**
     * Holds at most three stops: every stop of the leg when it has three or fewer, otherwise the
     * first one and the last two.
     */
    private final List<Itinerary.Place> mIntermediateStops = new ArrayList<>(0);

    /**
     * Theme ripple shown behind the shortcut. Its callback is this view, and verifyDrawable
     * accepts it, so its animation frames invalidate this view.
     */
    private final Drawable mSelectableBackground;
    private final Paint mPaint;
    private final Paint mDebug;
    private final TextPaint mTextPaint;
    private final TextPaint mDescTextPaint;
    private final TextPaint mTimeFromPaint;
    private final TextPaint mTimeToPaint;
    private final TextPaint mLetterPaint;
    private final Drawable mShortcutDrawable;

    private final float mStrokeWidth;
    private final float mIntermediateBorderWidth;
    private final float mIntermediateDotWidth;
    private final float mIntermediateEllipseHeight;
    private final float mHeadsignDotWidth;
    private final float mHeadsignBorderWidth;
    private final float mShapeWidth;
    /**
     * Row height for the start title and for each intermediate stop: the text line height plus
     * mTextPadding above and below.
     */
    private final float mTitleTextHeight;
    private final float mDescTextHeight;

    private final int mTextPadding;
    private final int mRowDivider;
    private final int mIntermediateRowDivider;

    private Itinerary.Leg mLeg;
    private CharSequence mFromName;
    private CharSequence mFromDesc;
    private String mFromTime;
    private String mToName;
    private String mToTime;
    private String mFromLetter;
    private Drawable mDrawable;
    private boolean mIsWalkLeg;
    /**
     * Read by setLeg and isTwoLines. It must be set before setLeg for a walk leg to keep its own
     * name as the title.
     */
    private boolean mIsLast;
    private int mColor;
    private int mLightColor;
    /**
     * Assigned only in the transit branch of setLeg, and used as the color of the segment that
     * stands for skipped stops.
     */
    private int mEllipseColor;
    /**
     * True when the leg had more than three intermediate stops. It adds one ellipse segment after
     * the first shown stop, and one extra mIntermediateEllipseHeight to the layout and to the
     * measured height.
     */
    private boolean mDrawIntermediateEllipse;

    private final float mShortcutSize;

    public LegView(Context context) {
        this(context, null);
    }

    public LegView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LegView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the borderless selectable background from the current theme. The array is recycled
        // once the drawable is taken out.
        TypedArray themeAtt = context.getTheme().obtainStyledAttributes(new int[]{R.attr.selectableItemBackgroundBorderless});
        mSelectableBackground = themeAtt.getDrawable(0);
        mSelectableBackground.setCallback(this);
        themeAtt.recycle();

        // Resource ids of the four text appearances; each is 0 when its attribute is absent.
        TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.LegView, defStyleAttr, 0);
        int textAppearanceAttr = att.getResourceId(R.styleable.LegView_legTextAppearance, 0);
        int descAppearanceAttr = att.getResourceId(R.styleable.LegView_legDescriptionAppearance, 0);
        int fromTimeAppearanceAttr = att.getResourceId(R.styleable.LegView_legFromTimeAppearance, 0);
        int toTimeAppearanceAttr = att.getResourceId(R.styleable.LegView_legToTimeAppearance, 0);
        att.recycle();

        final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Density-independent sizes are converted to pixels once. For example, at density 2.0, 8dp
        // becomes 16px.
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
        mIntermediateBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics);
        mIntermediateDotWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
        mIntermediateEllipseHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
        mHeadsignDotWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
        mHeadsignBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
        // Spacings used in layout arithmetic are rounded to whole pixels.
        mTextPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics));
        mRowDivider = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics));
        mIntermediateRowDivider = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics));

        Typeface boldTypeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);

        mDebug = new Paint();
        mDebug.setColor(Color.GREEN);
        mDebug.setStyle(Paint.Style.STROKE);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeWidth);

        mTextPaint = createTextAppearance(getContext(), textAppearanceAttr);
        mDescTextPaint = createTextAppearance(getContext(), descAppearanceAttr);
        mTimeFromPaint = createTextAppearance(getContext(), fromTimeAppearanceAttr);
        mTimeToPaint = createTextAppearance(getContext(), toTimeAppearanceAttr);

        // Copies the title paint and then switches to a bold condensed 18sp face. Its color is
        // overwritten for each transit leg in setLeg.
        mLetterPaint = new TextPaint(mTextPaint);
        mLetterPaint.setTypeface(boldTypeface);
        mLetterPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, displayMetrics));

        // The shape column is as wide as two letters at letter size, but never narrower than 40dp.
        // At density 3.0, 40dp is 120px, so if "AA" measures 60px the column stays 120px wide.
        final float shapeTextWidth = mLetterPaint.measureText("AA");
        final float shapeAndroidWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics));

        mShapeWidth = Math.max(shapeTextWidth, shapeAndroidWidth);

        // For example, with ascent -30, descent 8 and padding 16px, the row height is 38 + 32 =
        // 70px.
        mTitleTextHeight = (mTextPaint.descent() - mTextPaint.ascent()) + mTextPadding * 2f;
        mDescTextHeight = mDescTextPaint.descent() - mDescTextPaint.ascent();

        mShortcutDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_leg_shortcut);
        // drawDrawable resets these bounds on every draw; this call only gives the drawable a
        // valid initial size.
        mShortcutDrawable.setBounds(0, 0, mShortcutDrawable.getIntrinsicWidth(), mShortcutDrawable.getIntrinsicHeight());
        mShortcutSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics);
        mFromShortcutBounds.set(0, 0, mShortcutSize, mShortcutSize);
    }

    /**
     * Builds an anti-aliased paint from a text appearance style. It takes the size, the default
     * color of the color state list, and the text style applied to the font family read from the
     * theme.
     */
    private TextPaint createTextAppearance(Context context, int resId) {
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final int[] sFontFamilyAttrAccessor = new int[] {android.R.attr.fontFamily};

        final Resources.Theme theme = context.getTheme();
        TypedArray attr = theme.obtainStyledAttributes(sFontFamilyAttrAccessor);
        // The font family is looked up on the theme, apart from the text appearance resource.
        final int fontFamilyResId = attr.getResourceId(0, 0);
        attr.recycle();

        final int[] sTextAppearanceAttrAccessor = new int[] {
                android.R.attr.textSize,
                android.R.attr.textColor,
                android.R.attr.textStyle,
                android.R.attr.fontFamily
        };
        attr = context.obtainStyledAttributes(resId, sTextAppearanceAttrAccessor);
        // A missing size yields -1 here.
        textPaint.setTextSize(attr.getDimension(0, -1));
        // Only the default color of the state list is kept, so the paint does not follow pressed
        // or disabled states.
        textPaint.setColor(attr.getColorStateList(1).getDefaultColor());

        // A missing text style yields -1.
        final int style = attr.getInt(2, -1);
        Typeface typeface = null;
        if (fontFamilyResId != -1) {
            // A font that fails to load is logged, and the typeface stays null.
            try {
                typeface = ResourcesCompat.getFont(context, fontFamilyResId);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        // With a null typeface, Typeface.create applies the style to the default family.
        typeface = Typeface.create(typeface, style);
        textPaint.setTypeface(typeface);

        attr.recycle();
        return textPaint;
    }

    public void setShortcutClickListener(@Nullable OnShortcutClickListener listener) {
        this.mShortcutClickListener = listener;
    }

    private OnShortcutClickListener mShortcutClickListener;

    /**
     * Derives every display value from the leg and ends with requestLayout. Start and end times
     * are formatted with FORMAT_UTC, so the clock time stored in the value is shown without
     * conversion to the device time zone. The mode switch picks the icon, description and colors.
     */
    public void setLeg(final Itinerary.Leg leg) {
        mLeg = leg;
        mFromName = leg.getFromName();
        mFromTime = DateUtils.formatDateTime(getContext(), leg.getStartTimeWithAgencyOffset(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
        mToName = leg.getToName();
        mToTime = DateUtils.formatDateTime(getContext(), leg.getEndTimeWithAgencyOffset(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);

        // Cleared first, so a view that is reused for another leg does not keep the stops of the
        // previous one.
        mIntermediateStops.clear();
        mDrawIntermediateEllipse = false;
        if (leg.getIntermediateStops() != null) {
            final int stopsSize = leg.getIntermediateStops().size();
            // For example, with stops A, B, C, D and E, the list keeps A, D and E and turns on the
            // ellipse. With exactly three stops, all of them are kept and no ellipse is drawn.
            if (stopsSize > 3) {
                mIntermediateStops.addAll(leg.getIntermediateStops().subList(0, 1));
                mIntermediateStops.addAll(leg.getIntermediateStops().subList(stopsSize - 2, stopsSize));
                mDrawIntermediateEllipse = true;
            } else {
                mIntermediateStops.addAll(leg.getIntermediateStops());
                mDrawIntermediateEllipse = false;
            }
        }

        Resources res = getContext().getResources();
        // Any mode other than WALK or BICYCLE takes the transit branch.
        switch (leg.getMode()) {
            case "WALK":
                // A walk leg that is not last shows a "go to" title built from its destination
                // name instead of its start name.
                if (!mIsLast) {
                    mFromName = getContext().getString(R.string.ui_itineraries_goTo, leg.getToName());
                }
                // The description is the distance and the duration in minutes, joined by
                // formatWithDot.
                mFromDesc = FormatUtils.formatWithDot(
                        FormatUtils.formatMeters(getContext(), leg.getDistance()),
                        FormatUtils.formatMinutesFromSec(getContext(), leg.getDuration(TimeUnit.SECONDS))
                );
                int walkColorRes = res.getColor(R.color.walkTime);
                int walkLightColorRes = res.getColor(R.color.walkTimeLight);
                mDrawable = new IconDrawable(getContext(), walkColorRes, R.drawable.ic_planner_walk_20dp, walkLightColorRes);
                setColor(walkColorRes);
                // In night mode the inner fill of the dots is black instead of the light mode
                // color.
                mLightColor = ContextExtKt.isNightMode(getContext()) ? Color.BLACK : walkLightColorRes;
                // Makes isTwoLines false unless the leg is also last, which hides the line, the
                // stops and the arrival row.
                mIsWalkLeg = true;
                break;
            case "BICYCLE":
                mFromDesc = FormatUtils.formatWithDot(
                        FormatUtils.formatMeters(getContext(), leg.getDistance()),
                        FormatUtils.formatMinutesFromSec(getContext(), leg.getDuration(TimeUnit.SECONDS))
                );
                int bikeColorRes = res.getColor(R.color.bike);
                int bikeLightColorRes = res.getColor(R.color.bikeLight);
                mDrawable = new IconDrawable(getContext(), bikeColorRes, R.drawable.ic_planner_bike_20dp, bikeLightColorRes);
                setColor(bikeColorRes);
                mLightColor = ContextExtKt.isNightMode(getContext()) ? Color.BLACK : bikeLightColorRes;
                mIsWalkLeg = false;
                break;
            default:
                // Transit legs without a route code get no route icon; description and colors are
                // still taken from the leg.
                final int bgColor = leg.getRouteColor(Color.BLACK);
                if (leg.getRouteCode() != null) {
                    final int decorationRes = Route.getDecorationResId(leg.getRouteDecoration());
                    mDrawable = new RouteDrawable(getContext(), bgColor, leg.getRouteLetter(), decorationRes);
                } else {
                    mDrawable = null;
                }
                mFromDesc = FormatUtils.formatDirection(leg.getHeadsign());
                // Colors the route letter, with white as the fallback.
                mLetterPaint.setColor(leg.getRouteTextColor(Color.WHITE));
                setColor(bgColor);
                // The light color falls back to the route color itself.
                final int lightColor = leg.getRouteLightColor(bgColor);
                if (ContextExtKt.isNightMode(getContext())) {
                    mLightColor = Color.BLACK;
                    // In night mode the ellipse segment is black with alpha 0x80, about half
                    // opacity.
                    mEllipseColor = 0x80000000;
                } else {
                    mLightColor = lightColor;
                    mEllipseColor = lightColor;
                }
                mIsWalkLeg = false;
                break;
        }

        requestLayout();
    }

    public void setIsLast(boolean isLast) {
        this.mIsLast = isLast;
    }

    /**
     * True for every bicycle or transit leg, and for a walk leg only when it is marked last. It
     * gates the line, stops and arrival row in onDraw, and the extra height in onMeasure and
     * onSizeChanged.
     */
    public boolean isTwoLines() {
        return !mIsWalkLeg || mIsLast;
    }

    /**
     * Keeps mColor and the paint in step. The drawing helpers still reapply mColor, because the
     * dot helpers leave other colors on the shared paint.
     */
    private void setColor(int color) {
        mColor = color;
        mPaint.setColor(color);
    }

    /**
     * Lets invalidations coming from the ripple background redraw this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mSelectableBackground;
    }

    /**
     * Places every rectangle from the width and the padding. The times come first because the
     * title edge depends on them, and the start row comes before the end row because the end row
     * is positioned below the start description. mLeg is dereferenced here, so setLeg must run
     * before the view is sized.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mFromShapeBounds.set(getPaddingLeft(),
                getPaddingTop(),
                getPaddingLeft() + mShapeWidth,
                getPaddingTop() + mShapeWidth);

        mToShapeBounds.set(getPaddingLeft(),
                getPaddingTop(),
                getPaddingLeft() + mShapeWidth,
                getPaddingTop() + mShapeWidth);

        getTextBound(mFromTime, mTimeFromPaint, mFromTimeBounds);
        // The start time is pushed against the right padding, and its vertical span is then copied
        // from the start shape.
        mFromTimeBounds.offsetTo(w - getPaddingRight() - mFromTimeBounds.width(), 0);
        mFromTimeBounds.top = mFromShapeBounds.top;
        mFromTimeBounds.bottom = mFromShapeBounds.bottom;

        getTextBound(mToTime, mTimeFromPaint, mToTimeBounds);
        // The end time is right-aligned the same way and moved down by the text padding; its final
        // top is set further below.
        mToTimeBounds.offset(w - getPaddingRight() - mToTimeBounds.width(), mTextPadding);

        // Keeps titles clear of both times. For example, with width 1080, no right padding, a
        // start time 100px wide and an end time 120px wide, the lefts are 980 and 960, so
        // titleRight is 960 - 16 = 944 at density 2.0.
        final float titleRight = Math.min(mFromTimeBounds.left, mToTimeBounds.left) - mTextPadding;

        // The shortcut appears only on legs that are not walk mode. It is placed as a 48dp box
        // just left of the start time, with coordinates cut to whole pixels.
        if (!mLeg.isWalkMode()) {
            mFromShortcutBounds.top = (int) mFromShapeBounds.top;
            mFromShortcutBounds.left = (int) (mFromTimeBounds.left - mShortcutSize - mTextPadding);
            mFromShortcutBounds.right = (int) mFromTimeBounds.left - mTextPadding;
            mFromShortcutBounds.bottom = (int) mFromTimeBounds.top + mShortcutSize;
        } else {
            mFromShortcutBounds.setEmpty();
        }

        // The "from" texts stop before the shortcut when it is shown.
        float fromTitleRight = titleRight;
        if (!mFromShortcutBounds.isEmpty()) {
            fromTitleRight = mFromShortcutBounds.left - mTextPadding;
        }

        // Titles start one row divider to the right of the shape column.
        final float titleLeft = mFromShapeBounds.right + mRowDivider;

        getTextBound(mFromName, mTextPaint, mFromNameBounds);
        mFromNameBounds.left = titleLeft;
        mFromNameBounds.right = fromTitleRight;
        // The rectangle from getTextBound sits at the origin, so the padding is added to move it
        // down, and its bottom gets one extra text padding.
        mFromNameBounds.top = mFromNameBounds.top + getPaddingTop();
        mFromNameBounds.bottom = mFromNameBounds.bottom + getPaddingTop() + mTextPadding;

        if (mFromDesc != null) {
            getTextBound(mFromDesc, mTextPaint, mFromDescBounds);
            // The description sits directly under the title and shares its left edge and right
            // limit.
            mFromDescBounds.offsetTo(mFromNameBounds.left, mFromNameBounds.bottom);
            mFromDescBounds.right = fromTitleRight;
        }

        // Stretching the shape and the time down to the description bottom centers the icon and
        // the departure time on the two-line block. The line also starts from that center.
        mFromShapeBounds.bottom = mFromDescBounds.bottom;
        mFromTimeBounds.bottom = mFromDescBounds.bottom;
        mIntermediateShapeBounds.bottom = mIntermediateShapeBounds.top + mTitleTextHeight;

        if (!mFromShortcutBounds.isEmpty()) {
            // Extends the shortcut, and therefore its ripple, over the full height of the title
            // and description.
            mFromShortcutBounds.bottom = (int) mFromDescBounds.bottom;
        }

        getTextBound(mToName, mTextPaint, mToNameBounds);
        mToNameBounds.left = titleLeft;
        // The end row has no shortcut, so its name may extend to titleRight.
        mToNameBounds.right = titleRight;
        mToNameBounds.top += mToShapeBounds.top;
        mToNameBounds.bottom += mToNameBounds.top;

        mToTimeBounds.top = mToShapeBounds.top;
        mToTimeBounds.bottom = mToShapeBounds.bottom;

        mToNameBounds.bottom = mToShapeBounds.bottom;

        // The gap between the start block and the end shape is one row divider plus the stop rows,
        // with dividers only between stops. With no stops, nbStops - 1 is -1, so the gap becomes
        // 16dp - 8dp = 8dp.
        float toHeight = mRowDivider;

        if (isTwoLines()) {
            final int nbStops = mIntermediateStops.size();
            toHeight = toHeight + mTitleTextHeight * nbStops + mIntermediateRowDivider * (nbStops - 1);
            if (mDrawIntermediateEllipse) {
                toHeight = toHeight + mIntermediateEllipseHeight;
            }
        }

        // The end shape moves below the start block by that gap, and the end name and time follow
        // it to the same top.
        mToShapeBounds.offsetTo(mFromShapeBounds.left, mFromShapeBounds.bottom + toHeight);
        mToNameBounds.offsetTo(mToNameBounds.left, mToShapeBounds.top);
        mToTimeBounds.offsetTo(mToTimeBounds.left, mToShapeBounds.top);

        // Seeds the intermediate rectangles with the start column widths and one row height each;
        // drawIntermediateStops shifts them again before use.
        mIntermediateNameBounds.set(mFromNameBounds);
        mIntermediateNameBounds.bottom = mIntermediateNameBounds.top + mTitleTextHeight;
        mIntermediateNameBounds.offsetTo(0, mFromDescBounds.bottom);

        mIntermediateShapeBounds.set(mFromShapeBounds);
        mIntermediateShapeBounds.bottom = mIntermediateShapeBounds.top + mTitleTextHeight;
        mIntermediateShapeBounds.offsetTo(0, mFromDescBounds.bottom);

        // The ripple covers exactly the shortcut box, and an empty box gives it zero size.
        mSelectableBackground.setBounds((int) mFromShortcutBounds.left,
                (int) mFromShortcutBounds.top,
                (int) mFromShortcutBounds.right,
                (int) mFromShortcutBounds.bottom);
    }

    /**
     * The height is the title plus the description; two-line legs add an end row, a row divider,
     * the stop rows and the ellipse. It is never less than mShapeWidth, and vertical padding is
     * added on top.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float height = mTitleTextHeight + mDescTextHeight;

        if (isTwoLines()) {
            final int nbStops = mIntermediateStops.size();
            // For example, three shown stops with the ellipse on give T + D + T + 16dp + 3T + 2 ×
            // 8dp + 16dp, which is 5T + D + 48dp, where T is the title row height and D the
            // description height.
            height += mTitleTextHeight + mRowDivider + mTitleTextHeight * nbStops + mIntermediateRowDivider * (nbStops - 1);
            if (mDrawIntermediateEllipse) {
                height += mIntermediateEllipseHeight;
            }
        }

        height = Math.max(height, mShapeWidth);

        final int paddedHeight = getPaddingTop() + ((int) height) + getPaddingBottom();

        setMeasuredDimension(widthMeasureSpec, paddedHeight);
    }

    /**
     * State set given to the ripple while a finger is on the shortcut.
     */
    private static final int[] PRESSED_STATE = {
            android.R.attr.state_enabled,
            android.R.attr.state_pressed,
            android.R.attr.state_focused
    };

    /**
     * A down event inside the shortcut is consumed, so the rest of that gesture is delivered here.
     * Elsewhere the ripple is cleared and handling is left to the text view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // An empty shortcut rectangle contains no point, so walk legs never capture
                // touches here.
                if (mFromShortcutBounds.contains(event.getX(), event.getY())) {
                    mSelectableBackground.setHotspot(event.getX(), event.getY());
                    mSelectableBackground.setState(PRESSED_STATE);
                    invalidate();
                    return true;
                }
                mSelectableBackground.setState(StateSet.NOTHING);
                invalidate();
                return super.onTouchEvent(event);
            // An up event inside the shortcut notifies the listener with the current leg.
            case MotionEvent.ACTION_UP:
                if (mShortcutClickListener != null && mFromShortcutBounds.contains(event.getX(), event.getY())) {
                    mShortcutClickListener.onShortcutClick(mLeg);
                }
                // performClick runs for every up event handled here, inside the shortcut or not.
                // Execution then falls into the cancel case, which clears the pressed state.
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mSelectableBackground.setState(StateSet.NOTHING);
                invalidate();
                return true;
            // A move inside the shortcut only moves the ripple hotspot; the pressed state is kept
            // until up or cancel.
            case MotionEvent.ACTION_MOVE:
                if (mFromShortcutBounds.contains(event.getX(), event.getY())) {
                    mSelectableBackground.setHotspot(event.getX(), event.getY());
                    return true;
                }
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Accessibility services receive this class name instead of the text view class.
        event.setClassName(LegView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);

        // The spoken text joins time, title and description. The second branch, used when
        // mFromLetter is non-empty, also announces the arrival time and stop through string
        // resources.
        final StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(mFromLetter)) {
            builder.append(mFromTime).append(":")
                    .append(mFromName).append("\n")
                    .append(mFromDesc).append(".");
        } else {
            builder.append(mFromTime).append(":")
                    .append(getContext().getString(R.string.ui_itineraries_getOn, mFromLetter, mFromName, mFromDesc)).append(".\n")
                    .append(mToTime).append(":")
                    .append(getContext().getString(R.string.ui_itineraries_getOff, mToName)).append(".");
        }

        info.setText(builder);
    }

    /**
     * The line is drawn first so that the dots, icon and texts cover it. The base text view draws
     * last, over the custom content.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        if (isTwoLines()) {
            drawLine(canvas, mFromShapeBounds, mToShapeBounds);
            drawIntermediateStops(canvas, mIntermediateStops);
            drawDot(canvas, mToShapeBounds, mLightColor);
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
     * The rows restart just below the description on every call, then step down by one row height
     * plus the intermediate divider. This matches the toHeight formula in onSizeChanged.
     */
    private void drawIntermediateStops(Canvas canvas, List<Itinerary.Place> intermediateStops) {
        mIntermediateNameBounds.offsetTo(mFromDescBounds.left, mFromDescBounds.bottom + mIntermediateRowDivider);
        mIntermediateShapeBounds.offsetTo(mFromShapeBounds.left, mIntermediateNameBounds.top);

        final int nbStops = intermediateStops.size();
        for (int i = 0; i < nbStops; i++) {
            final Itinerary.Place place = intermediateStops.get(i);

            // Draws the segment that stands for skipped stops, from the first shown dot down to
            // the next one. The distance is one row height, the ellipse height and one divider,
            // and it is drawn before the dot so the dot covers its upper end.
            if (mDrawIntermediateEllipse && i == 0) {
                drawEllipseLine(canvas,
                        mIntermediateShapeBounds.centerX(),
                        mIntermediateShapeBounds.centerY(),
                        mIntermediateShapeBounds.centerY() + mIntermediateShapeBounds.height() + mIntermediateEllipseHeight + mIntermediateRowDivider);
            }

            drawLeg(canvas, mIntermediateShapeBounds, mIntermediateNameBounds, place);
            // The extra shift after the first stop matches the ellipse height added in
            // onSizeChanged and onMeasure.
            if (mDrawIntermediateEllipse && i == 0) {
                mIntermediateShapeBounds.offset(0, mIntermediateEllipseHeight);
                mIntermediateNameBounds.offset(0, mIntermediateEllipseHeight);
            }
            mIntermediateShapeBounds.offset(0, mIntermediateShapeBounds.height() + mIntermediateRowDivider);
            mIntermediateNameBounds.offset(0, mIntermediateNameBounds.height() + mIntermediateRowDivider);
        }
    }

    private void drawLeg(Canvas canvas, RectF fromBounds, RectF toBounds, Itinerary.Place place) {
        drawBorderedDot(canvas, fromBounds, mLightColor, mIntermediateDotWidth);
        drawText(place.getName(), toBounds, canvas, mTextPaint, Layout.Alignment.ALIGN_NORMAL);
    }

    /**
     * Resets color and width, because the dot and ellipse helpers leave the shared paint in
     * another color.
     */
    private void drawLine(final Canvas canvas, final RectF start, final RectF end) {
        final float fromX = start.centerX();
        final float fromY = start.centerY();
        final float toY = end.centerY();

        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        canvas.drawLine(fromX, fromY, fromX, toY, mPaint);
    }

    /**
     * Uses square caps and insets both ends by half a dot width, so the ends stay hidden under the
     * dots. The round cap is restored for drawLine.
     */
    private void drawEllipseLine(final Canvas canvas, final float x, final float fromY, final float toY) {
        final float offset = mIntermediateDotWidth / 2f;

        mPaint.setColor(mEllipseColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        canvas.drawLine(x, fromY + offset, x, toY - offset, mPaint);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Paints a ring as two filled circles. For example, with a 12dp dot and a 4dp border, the
     * outer radius is 6dp in the leg color and the inner radius is 4dp in innerColor, which leaves
     * a 2dp ring. The style returns to STROKE at the end.
     */
    private void drawBorderedDot(final Canvas canvas, final RectF dotBounds, final int innerColor, final float width) {
        final float middleX = dotBounds.centerX();
        final float middleY = dotBounds.centerY();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawCircle(middleX, middleY, width / 2f, mPaint);

        mPaint.setColor(innerColor);
        canvas.drawCircle(middleX, middleY, (width - mIntermediateBorderWidth) / 2f, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The outer diameter is 12dp + 6dp = 18dp and the inner diameter is 12dp, which leaves a 3dp
     * ring in the leg color around the inner fill.
     */
    private void drawDot(final Canvas canvas, final RectF dotBounds, final int innerColor) {
        final float middleX = dotBounds.centerX();
        final float middleY = dotBounds.centerY();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawCircle(middleX, middleY, (mHeadsignDotWidth + mHeadsignBorderWidth) / 2f, mPaint);

        mPaint.setColor(innerColor);
        canvas.drawCircle(middleX, middleY, mHeadsignDotWidth / 2f, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws one line of text, ellipsized at the end to fit the bounds width. Nothing is drawn for
     * null text or for bounds with no positive width.
     */
    private void drawText(final CharSequence text, final RectF bounds, final Canvas canvas, final TextPaint textPaint, Layout.Alignment alignment) {
        if (text == null || bounds.width() <= 0) return;

        final CharSequence trimmedText = TextUtils.ellipsize(text, textPaint, bounds.width(), TextUtils.TruncateAt.END);
        // The glyph height and width are measured on the full text, not on the ellipsized one.
        textPaint.getTextBounds(text.toString(), 0, text.length(), mRect);
        final float textWidth = textPaint.measureText(text.toString());
        final float textHeight = mRect.height();

        float x;
        // The baseline is half the glyph height below the center. For example, a center of 100 and
        // a glyph height of 30 give a baseline of 115.
        final float y = bounds.centerY() + textHeight / 2f;

        switch (alignment) {
            case ALIGN_NORMAL:
            default:
                x = bounds.left;
                break;
            case ALIGN_CENTER:
                x = bounds.centerX() - textWidth / 2f;
                break;
            case ALIGN_OPPOSITE:
                x = bounds.right - textWidth;
                break;
        }

        canvas.drawText(trimmedText, 0, trimmedText.length(), x, y, textPaint);
    }

    /**
     * Draws a drawable centered in the bounds, at its intrinsic size, and skips it when it does
     * not fit. When the intrinsic size is empty, for example -1 for a drawable without one, it
     * falls back to the size of the bounds.
     */
    private void drawDrawable(final Drawable d, final RectF bounds, final Canvas canvas) {
        if (bounds.width() < d.getIntrinsicWidth() || bounds.height() < d.getIntrinsicHeight()) {
            return;
        }
        final Rect rect = new Rect();
        rect.right = d.getIntrinsicWidth();
        rect.bottom = d.getIntrinsicHeight();
        if (rect.isEmpty()) {
            rect.right = (int) bounds.width();
            rect.bottom = (int) bounds.height();
        }
        d.setBounds(rect);

        canvas.save();
        // Translating the canvas inside save/restore centers the drawable without changing its
        // bounds origin. For example, 24px inside a 48px box is offset by 12px.
        canvas.translate(bounds.centerX() - rect.width() / 2f, bounds.centerY() - rect.height() / 2f);
        d.draw(canvas);
        canvas.restore();
    }

    /**
     * Renseigne la taille d'un texte spécifique.
     *
     * @param text   Le texte
     * @param paint  Le pinceau
     * @param result Le résultat qui contiendra le rectangle du texte
     */
    private static void getTextBound(final CharSequence text, final Paint paint, final RectF result) {
        // The result is reset to an empty rectangle at the origin, so null text gives a zero size
        // instead of keeping old bounds. Callers then move it into place.
        result.setEmpty();

        if (text == null) {
            return;
        }

        result.right = paint.measureText(text.toString());
        // The height is the font line height, the same for any text content.
        result.bottom = paint.descent() - paint.ascent();
    }
}
