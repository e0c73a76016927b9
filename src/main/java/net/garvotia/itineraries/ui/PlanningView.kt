/*
 * Lays out one row per itinerary on a shared horizontal time axis and draws a time grid, a sticky
 * header of time labels, a current-time line and an optional footer around those rows.
 * setItineraries inflates the rows and derives the axis range, the column step and a minimum
 * pixels-per-millisecond scale. onMeasure turns that scale into the view's width, and onLayout
 * turns the real width back into pixelPerMillis and pads each row so its content spans its own
 * start and end times. onDraw paints row stripes, grid, now line and footer behind the rows, while
 * dispatchDraw repaints the header strip on top of them. A scrolling container calls onScrollTo to
 * move the header and footer with the visible area, and a receiver registered while attached
 * redraws on clock and time zone changes.
 */
package net.garvotia.itineraries.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.google.android.material.divider.MaterialDivider
import com.google.android.material.resources.TextAppearance

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

import net.garvotia.R
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.data.model.ItineraryItem

import timber.log.Timber

/**
 * A vertical LinearLayout whose children are the inflated itinerary rows; it draws its own time
 * axis around them and takes scroll callbacks so its header can follow scrolling.
 */
class PlanningView(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), TwoDimensionalScrollView.OnScrollToListener {

    /**
     * Formats column labels; init switches its time zone to UTC, so timestamps are shown as stored
     * rather than shifted into the device zone.
     */
    private val hourFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)
    /**
     * Shared currency formatter whose currency is reassigned for each row before that row's fare
     * is formatted.
     */
    private val decimalFormat: NumberFormat = NumberFormat.getCurrencyInstance()
    /**
     * Never added as a child; it is measured and framed in onLayout and drawn by hand under the
     * header strip in dispatchDraw.
     */
    private val divider = MaterialDivider(context, attrs)

    /**
     * Rows are added in the same order as this list, so child index i belongs to itineraries[i] in
     * onLayout.
     */
    private val itineraries = mutableListOf<Itinerary>()
    /**
     * Grid area, inset on each side by content padding plus half a label width so labels centred
     * on the first and last grid lines stay inside the view.
     */
    private val bounds: RectF = RectF()
    /**
     * Same as bounds but starting below the header strip; its width sets pixelPerMillis and its
     * top anchors the row stripes and the footer.
     */
    private val contentBounds: RectF = RectF()
    /**
     * Header strip: bounds rounded to ints with height colTitleHeight; onScrollTo moves it
     * vertically so it stays at the top of the visible area.
     */
    private val titleBounds: Rect = Rect()
    /**
     * Sized to the footer drawable's intrinsic size in init and moved in onScrollTo.
     */
    private val footerBounds = Rect()

    private val debugPaint = Paint()
        .apply {
            color = Color.MAGENTA
            style = Paint.Style.STROKE
        }

    /**
     * These are read from the PlanningView styleable in init; contentPaddingBottom alone stays
     * mutable through setContentPaddingBottom.
     */
    private val backgroundDrawable: Drawable?
    private val contentPaddingLeft: Int
    private val contentPaddingTop: Int
    private val contentPaddingRight: Int
    private var contentPaddingBottom: Int
    private val contentPaddingTitle: Int
    private val footerDrawable: Drawable?

    private val titlePaint: TextPaint
    private val linePaint: Paint
    private val nowLinePaint: Paint
    private val rowItemPaint: Paint

    /**
     * Running timestamp shared by the grid and label loops; each loop resets it to startTime and
     * steps it by defaultMillisPerCol per column.
     */
    private var mutableDateTime: Long = 0

    /**
     * Callbacks
     */
    private var onItineraryClickListener: Callback? = null

    /**
     * Data
     */
    private var itineraryItems: List<ItineraryItem>? = null

    /**
     * Axis range set in setItineraries: the earliest start and latest end, snapped outward to
     * 5-minute boundaries.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var duration: Long = 0

    /**
     * Time covered by one grid column, picked from the average item duration by roundMillisPerCol.
     */
    private var defaultMillisPerCol: Long = 0
    /**
     * Real scale, computed in onLayout as content width over duration; it comes back to about
     * minPixelPerMillis when the parent is narrower than the needed width and grows when the
     * parent is wider.
     */
    private var pixelPerMillis: Float = 0f
    /**
     * Scale that gives the shortest item, clamped to 5 to 15 minutes, a width of minColWidth;
     * onMeasure uses it to size the view.
     */
    private var minPixelPerMillis: Float = 0f

    /**
     * Height of the last child measured in onMeasure; the stripe drawing uses it as the height of
     * every row.
     */
    private var childHeight: Int = 0

    /**
     * Twice the label line height (ascent plus descent), leaving room around one line of text in
     * the header strip.
     */
    private val colTitleHeight: Float
    /**
     * Half the width of a formatted time, used to centre labels on grid lines and as extra
     * horizontal inset.
     */
    private val colTitleHalfWidth: Float
    private var colWidth: Float = 0f
    /**
     * At least twice the width of a formatted time, so neighbouring labels keep apart even if the
     * styled minimum is smaller.
     */
    private val minColWidth: Float

    /**
     * Each received broadcast only invalidates, so the now line is recomputed from the clock in
     * the next draw.
     */
    private val timeChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("onReceive $intent")
            invalidate()
        }
    }

    /**
     * Receives the itinerary of the row that was tapped.
     */
    interface Callback {
        fun onItineraryItemClick(itinerary: Itinerary)
    }

    init {
        // LinearLayout skips onDraw by default; stripes, grid and now line are painted there, so
        // drawing must be enabled.
        setWillNotDraw(false)
        orientation = VERTICAL

        // Each attribute below defaults to 0 or null when absent, leaving paddings at zero and
        // colours transparent.
        val a = context.obtainStyledAttributes(attrs, R.styleable.PlanningView, 0, 0)
        backgroundDrawable = a.getDrawable(R.styleable.PlanningView_planningBackgroundDrawable)
        contentPaddingLeft =
            a.getDimensionPixelOffset(R.styleable.PlanningView_planningContentPaddingLeft, 0)
        contentPaddingTop = a.getDimensionPixelOffset(R.styleable.PlanningView_planningContentPaddingTop, 0)
        contentPaddingRight =
            a.getDimensionPixelOffset(R.styleable.PlanningView_planningContentPaddingRight, 0)
        contentPaddingBottom =
            a.getDimensionPixelOffset(R.styleable.PlanningView_planningContentPaddingBottom, 0)
        contentPaddingTitle =
            a.getDimensionPixelOffset(R.styleable.PlanningView_planningContentPaddingTitle, 0)
        val rowBackground = a.getColor(R.styleable.PlanningView_planningRowBackground, 0)
        val titleTextAppearance = a.getResourceId(R.styleable.PlanningView_planningTitleTextAppearance, 0)
        val lineColor = a.getColor(R.styleable.PlanningView_planningLineColor, 0)
        val nowLineColor = a.getColor(R.styleable.PlanningView_planningNowLineColor, 0)
        val nowLineSize = a.getDimensionPixelSize(R.styleable.PlanningView_planningNowLineSize, 0)
        val columnMinWidth = a.getDimensionPixelOffset(R.styleable.PlanningView_planningColumnMinWidth, 0)
        footerDrawable = a.getDrawable(R.styleable.PlanningView_planningFooterDrawable)

        // The footer rectangle starts at the origin with the drawable's intrinsic size; onScrollTo
        // later moves it into place.
        if (footerDrawable != null) {
            footerBounds.set(0, 0, footerDrawable.intrinsicWidth, footerDrawable.intrinsicHeight)
        }

        // Comes after the last read, since a recycled TypedArray can no longer be used.
        a.recycle()


        // Built before the block below, which measures text with it.
        titlePaint = createTextAppearance(context, titleTextAppearance)

        linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lineColor
        }

        nowLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = nowLineColor
            strokeWidth = nowLineSize.toFloat()
        }

        rowItemPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            .apply {
                color = rowBackground
            }

        // The UTC zone is set before any text is measured, so the sample label is formatted in the
        // same zone used when drawing.
        with(hourFormat) {
            timeZone = TimeZone.getTimeZone("UTC")
            mutableDateTime = System.currentTimeMillis()

            // The current time serves as a sample label; the same width is assumed for every
            // column label.
            val colTitleContentWidth = titlePaint.measureText(format(mutableDateTime))
            colTitleHeight =
                (abs(titlePaint.ascent()) + titlePaint.descent()) * 2f
            colTitleHalfWidth = colTitleContentWidth / 2f

            // Example: with a styled minimum of 48px and a label 40px wide, the minimum column
            // width is 80px.
            minColWidth = columnMinWidth.toFloat().coerceAtLeast(
                colTitleContentWidth * 2
            )
        }

    }

    /**
     * Builds the label paint from a text appearance resource, passing the theme's fontFamily font
     * as the typeface to apply.
     */
    private fun createTextAppearance(context: Context, id: Int): TextPaint {
        val textAppearance = TextPaint(Paint.ANTI_ALIAS_FLAG)

        // Reads the theme's fontFamily attribute; the array is recycled right after its single
        // value is read.
        val typeFaceAttrs = intArrayOf(android.R.attr.fontFamily)
        val typefaceId = context.theme
            .obtainStyledAttributes(typeFaceAttrs)
            .let {
                it.getResourceId(0, 0).also { _ -> it.recycle() }
            }

        // A font that fails to load is logged and replaced by null, which Typeface.create maps to
        // the default family.
        val typefaceInput: Typeface? = if (typefaceId != -1) {
            try {
                ResourcesCompat.getFont(context, typefaceId)
            } catch (t: Exception) {
                Timber.e(t)
                null
            }
        } else {
            null
        }

        val typeface = Typeface.create(typefaceInput, Typeface.NORMAL)
        val appearance = TextAppearance(context, id)
        val textColor = appearance.textColor
        // Resolves the colour list for the paint's drawable state, falling back to its default
        // colour; with no text colour at all the labels are magenta.
        textAppearance.color = textColor?.getColorForState(
            textAppearance.drawableState,
            textColor.defaultColor,
        ) ?: Color.MAGENTA
        appearance.updateTextPaintMeasureState(context, textAppearance, typeface)

        return textAppearance
    }

    fun setOnItineraryItemClickListener(listener: Callback?) {
        onItineraryClickListener = listener
    }

    /**
     * Removes the rows and the list; the item list and axis fields keep their values until the
     * next setItineraries.
     */
    fun clear() {
        removeAllViews()
        itineraries.clear()
    }

    /**
     * Used by the next measure pass; the last row's bottom margin is only taken from this value
     * inside setItineraries.
     */
    fun setContentPaddingBottom(paddingBottom: Int) {
        contentPaddingBottom = paddingBottom
        requestLayout()
    }

    fun setItineraries(itineraries: List<Itinerary>) {
        Timber.i("setItineraries $itineraries")
        clear()
        this.itineraries += itineraries

        // Itineraries without an item are left out of the axis calculations but still get a row.
        itineraryItems = itineraries.mapNotNull { it.itineraryItem }.toMutableList()
        val itineraryItems = itineraryItems!!
        val inflater = LayoutInflater.from(context)

        // Example: items of 20 and 40 minutes average 30 minutes, which gives 15-minute columns.
        val averageDuration = getAverageDuration(itineraryItems)

        defaultMillisPerCol = roundMillisPerCol(averageDuration)
        // Snaps outward in 5-minute steps (HALF_HOUR / 6): an earliest start of 08:07 becomes
        // 08:05 and a latest end of 09:12 becomes 09:15.
        startTime = roundLowerTime(getStartTime(itineraryItems), HALF_HOUR / 6)
        endTime = roundUpperTime(getEndTime(itineraryItems), HALF_HOUR / 6)
        duration = endTime - startTime


        val minItineraryDuration = getMinDuration(itineraryItems)
        // Keeps the shortest leg between 5 and 15 minutes; an empty list gives Long.MAX_VALUE
        // here, which clamps to 15 minutes.
        val minLegDuration = clamp(QUARTER_HOUR / 3, minItineraryDuration, HOUR / 4)
        // Example: minColWidth 200px and a shortest item of 3 minutes, clamped to 5 minutes
        // (300,000 ms), make a 2-hour axis measure 7,200,000 × 200 / 300,000 = 4,800px plus
        // insets.
        minPixelPerMillis = minColWidth / minLegDuration
        // Local value for the log only; the colWidth field is set in onLayout from the real width.
        val colWidth = defaultMillisPerCol * minPixelPerMillis

        Timber.i(String.format("\tNow              : %d\t(%s)", System.currentTimeMillis(), Date(System.currentTimeMillis())))
        Timber.i(String.format("\tStart time       : %d\t(%s)", startTime, Date(startTime)))
        Timber.i(String.format("\tEnd time         : %d\t(%s)", endTime, Date(endTime)))
        Timber.i(String.format("\tDuration         : %d\t(%d min)", duration, duration / 60000L))
        Timber.i(String.format("\tAverage duration : %d\t(%d min)", averageDuration, averageDuration / 60000L))
        Timber.i(String.format("\tMillis per col   : %d\t(%d min)", defaultMillisPerCol, defaultMillisPerCol / 60000L))
        Timber.i(String.format("\tCol width        : %f", colWidth))
        Timber.i(String.format("\tMin col width    : %f", minColWidth))
        Timber.i(String.format("\tMin leg duration : %d\t(%d min)", minLegDuration, minLegDuration / 60000L))
        Timber.i(String.format("\tMin pix / millis : %f", minPixelPerMillis))

        for (i in this.itineraries.indices) {
            val itinerary = this.itineraries[i]
            val view = inflater.inflate(R.layout.list_item_planning_view, this, false) as ViewGroup
            // The listener is read once per row here, so a listener set after this call does not
            // reach rows already built.
            val listener = onItineraryClickListener
            if (listener != null) {
                view.setOnClickListener { listener.onItineraryItemClick(itinerary) }
            }
            addView(view)
            // Only the first row gets the header height as top margin, pushing all rows below the
            // label strip, and only a last row that is not also the first gets
            // contentPaddingBottom as bottom margin.
            if (i == 0) {
                val firstParams = view.layoutParams as MarginLayoutParams
                firstParams.topMargin = colTitleHeight.toInt()
            } else if (i == this.itineraries.size - 1) {
                val lastParams = view.layoutParams as MarginLayoutParams
                lastParams.bottomMargin = contentPaddingBottom
            }

            val itineraryView = view.findViewById<ItineraryItemView>(R.id.itineraryView)
            itineraryView.setItinerary(itinerary)

            val itineraryTime = view.findViewById<TextView>(R.id.itineraryTime)
            // Duration is passed in seconds and formatted as minutes.
            itineraryTime.text =
                FormatUtils.formatMinutesFromSec(context, itinerary.getDuration(TimeUnit.SECONDS))

            val itineraryPrice = view.findViewById<TextView>(R.id.itineraryPrice)
            // A price is shown only for a regular fare with more than zero cents; otherwise the
            // price view is hidden.
            val price: Itinerary.Fare.FareType.RegularFareType? = itinerary
                .fare
                ?.fareType
                ?.regular
                ?.takeIf { fare -> fare.cents > 0 }
            if (price == null) {
                itineraryPrice.visibility = GONE
            } else {
                decimalFormat.currency = Currency.getInstance(price.currency.code)
                // Cents become major units: 1250 cents formats as 12.50 in the row's currency.
                itineraryPrice.text = decimalFormat.format(price.cents / 100.0)
                itineraryPrice.visibility = VISIBLE
            }

            val itineraryFormStart = view.findViewById<TextView>(R.id.itineraryFormStart)
            // FORMAT_UTC prints the agency-offset timestamps without a further shift into the
            // device zone.
            itineraryFormStart.text =
                DateUtils.formatDateTime(context, itinerary.startTimeWithAgencyOffset, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_UTC)
            val itineraryFormEnd = view.findViewById<TextView>(R.id.itineraryFormEnd)
            itineraryFormEnd.text =
                DateUtils.formatDateTime(context, itinerary.endTimeWithAgencyOffset, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_UTC)
        }

        // The axis range and scale changed, so the width must be measured again.
        requestLayout()
    }

    /**
     * Runs before children are drawn, so stripes, grid and now line sit behind the rows.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Child items background
        drawOddChildBackground(contentBounds, canvas)

        // Grid
        drawTimeGrid(bounds, canvas)

        // Now line
        drawNowLine(bounds, canvas)

        drawFooter(canvas)
    }

    private fun drawFooter(canvas: Canvas) {
        footerDrawable ?: return

        // Draws wherever onScrollTo last placed the drawable.
        footerDrawable.draw(canvas)
    }

    /**
     * Runs after the children, so everything drawn here covers the rows inside the header strip
     * and the labels stay readable over scrolled content.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        canvas.save()
        // Clipping to the header strip keeps the repeated grid and now line inside it, on top of
        // its background.
        canvas.clipRect(0, titleBounds.top, canvas.width, titleBounds.bottom)

        backgroundDrawable?.run {
            setBounds(0, titleBounds.top, canvas.width, titleBounds.bottom)
            draw(canvas)
        }

        // Divider
        if (titleBounds.top > 0) {
            // The divider is drawn only once the strip has moved down from the top, after
            // scrolling, and sits along the strip's bottom edge.
            canvas.save()
            canvas.translate(0f, titleBounds.bottom - divider.measuredHeight.toFloat())
            divider.draw(canvas)
            canvas.restore()
        }

        // Grid and now line are redrawn over the strip background so the lines continue through
        // the header.
        drawTimeGrid(bounds, canvas)
        drawNowLine(bounds, canvas)
        drawTimeLabels(titleBounds, canvas)

        canvas.restore()
    }

    /**
     * Vertical lines every colWidth from rect.left; they start at the header's bottom, leaving the
     * strip clear in onDraw.
     */
    private fun drawTimeGrid(rect: RectF, canvas: Canvas) {
        // Grid
        mutableDateTime = startTime
        var x = rect.left
        val lineTop = titleBounds.bottom.toFloat()
        val lineBottom = rect.bottom

        // Half a column of slack keeps float rounding from dropping the line on the right edge.
        val listWidth = rect.right + colWidth / 2

        while (x <= listWidth) {
            canvas.drawLine(x, lineTop, x, lineBottom, linePaint)
            x += colWidth
            mutableDateTime += defaultMillisPerCol
        }
    }

    private fun drawTimeLabels(rect: Rect, canvas: Canvas) {
        // Column titles
        mutableDateTime = startTime
        // The first label's half width is used for every label, which centres them while all
        // formatted times have equal width.
        val date = hourFormat.format(mutableDateTime)
        val dateWidth = titlePaint.measureText(date) / 2
        // ascent is negative, so this is half the height left over beyond the ascent; placing the
        // baseline that far above the bottom centres the ascent part of the text in the strip.
        val offsetY = (rect.height() + titlePaint.ascent()) / 2

        var x = rect.left.toFloat()
        val listWidth = rect.right + colWidth / 2

        while (x <= listWidth) {
            val text = hourFormat.format(mutableDateTime)
            canvas.drawText(
                text,
                x - dateWidth,
                rect.bottom - offsetY,
                titlePaint
            )
            x += colWidth
            mutableDateTime += defaultMillisPerCol
        }
    }

    private fun drawNowLine(rect: RectF, canvas: Canvas) {
        val currentTime = System.currentTimeMillis()
        // Labels are formatted in UTC, so the clock is shifted by the device zone offset to land
        // in the same frame as startTime and endTime.
        val now = currentTime + TimeZone.getDefault().getOffset(currentTime)

        if (now > endTime || startTime > now) return

        val deltaWithStart = now - startTime
        // Example: 30 minutes after startTime at 0.001 px/ms, the line is drawn 1,800px right of
        // rect.left.
        val x = rect.left + deltaWithStart * pixelPerMillis
        // The line spans the whole canvas height, header included.
        canvas.drawLine(x, 0f, x, canvas.height.toFloat(), nowLinePaint)
    }

    private fun drawOddChildBackground(rect: RectF, canvas: Canvas) {
        val childCount = childCount
        // Paints rows 0, 2, 4 and so on, each childHeight tall from the content top, leaving odd
        // rows on the plain background.
        for (i in 0 until childCount step 2) {
            val top = rect.top + childHeight * i
            canvas.drawRect(0f, top, canvas.width.toFloat(), top + childHeight, rowItemPaint)
        }
    }

    /**
     * Paired with onDetachedFromWindow so the receiver is registered only while the view is
     * attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val filter = IntentFilter().apply {
            // Time ticks arrive once a minute and move the now line; the other two actions cover
            // manual clock and zone changes.
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
        }
        context.registerLocalReceiver(timeChangedReceiver, filter)

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.unregisterLocalReceiver(timeChangedReceiver)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)

        // The parent must be a View; its current size is the minimum width and height, so the grid
        // fills the viewport.
        val parent = parent as View
        val parentWidth = parent.width
        val parentHeight = parent.height

        Timber.d(String.format("onMeasure %d %d (parent : %d %d)", width, heightMeasureSpec, parentWidth, parentHeight))

        val contentWidth: Float =
            if (duration > 0) {
                (duration * minPixelPerMillis + colTitleHalfWidth * 2 + (contentPaddingLeft + contentPaddingRight)).coerceAtLeast(
                    parentWidth.toFloat()
                )
            } else {
                // With a positive duration the width is the axis at the minimum scale plus both
                // label half-widths and both paddings, but at least the parent width; with no
                // range yet, the offered width is used.
                width.toFloat()
            }

        val childCount = childCount

        var accumHeight = 0f
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // Each row is given the full content width so the padding set in onLayout can
                // place its item on the shared axis.
                child.measure(
                    getChildMeasureSpec(
                        MeasureSpec.makeMeasureSpec(
                            contentWidth.toInt(),
                            MeasureSpec.EXACTLY
                        ),
                        getPaddingLeft() + getPaddingRight(),
                        child.layoutParams.width
                    ),
                    getChildMeasureSpec(
                        heightMeasureSpec,
                        paddingTop + paddingBottom,
                        child.layoutParams.height
                    )
                )
                accumHeight += child.measuredHeight.toFloat()
                // Overwritten for each child, so only the last row's height remains.
                this.childHeight = child.measuredHeight
            }
        }

        // Total height: rows plus vertical content padding, the header and the footer.
        var contentHeight = accumHeight + (contentPaddingTop + contentPaddingBottom) + colTitleHeight
        if (footerDrawable != null) {
            contentHeight += footerDrawable.intrinsicHeight
        }

        // Raised to the parent height; the size is then set and passed as exact specs to
        // LinearLayout's own measure so the rows stack normally.
        contentHeight = contentHeight.coerceAtLeast(parentHeight.toFloat())

        // Layout dimensions
        setMeasuredDimension(contentWidth.toInt(), contentHeight.toInt())

        // Children dimensions
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(contentWidth.toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(contentHeight.toInt(), MeasureSpec.EXACTLY)
        )
    }

    /**
     * Computes the drawing rectangles and the scale from the final size, then pads each row
     * horizontally so its content lines up with its item's start and end on the axis.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        Timber.d(String.format("onLayout %b %d %d %d %d", changed, l, t, r, b))

        val widthMeasureSpec =
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val heightMeasureSpec =
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST)
        bounds.left = l + contentPaddingLeft + colTitleHalfWidth
        bounds.top = t.toFloat()
        bounds.right = r - contentPaddingRight - colTitleHalfWidth
        bounds.bottom = b.toFloat()

        if (footerDrawable != null) {
            bounds.bottom -= footerDrawable.intrinsicHeight
        }

        // titleBounds takes the horizontal extent and top of bounds, then its bottom is cut to the
        // header height.
        bounds.round(titleBounds)
        titleBounds.bottom = (titleBounds.top + colTitleHeight).toInt()

        // Measured with the exact width and at most the view height; its frame is set by hand
        // because it has no parent.
        divider.measure(widthMeasureSpec, heightMeasureSpec)
        divider.top = 0
        divider.bottom = divider.measuredHeight
        divider.left = l
        divider.right = r

        contentBounds.set(bounds)
        contentBounds.top = titleBounds.bottom.toFloat()
        // Example: 1,000px of content over a 2-hour duration gives about 0.000139 px/ms, so
        // 15-minute columns are 900,000 × that ≈ 125px wide.
        pixelPerMillis = contentBounds.width() / duration
        colWidth = defaultMillisPerCol * pixelPerMillis

        val itineraryItems = itineraryItems ?: return

        if (itineraryItems.isEmpty()) {
            return
        }

        val paddingLeft = contentPaddingLeft + colTitleHalfWidth
        val paddingRight = contentPaddingRight + colTitleHalfWidth

        for (i in itineraries.indices) {
            // Takes the fifth and sixth components as the item's start and end; itineraries
            // without an item keep their current padding.
            val (_, _, _, _, startTime, endTime) = itineraries[i].itineraryItem ?: continue
            val child = getChildAt(i)
            val startOffset = startTime - this.startTime
            val endOffset = this.endTime - endTime
            // Example at 0.0001 px/ms: an item starting 30 minutes after the axis start gets
            // floor(180 + paddingLeft), and one ending 15 minutes before the axis end gets ceil(90
            // + paddingRight) on the right.
            val left = floor((startOffset * pixelPerMillis + paddingLeft).toDouble()).toInt()
            val right = ceil((endOffset * pixelPerMillis + paddingRight).toDouble()).toInt()
            child.setPadding(left, 0, right, 0)
            Timber.d(String.format("layout %d %d %d %d (%d)", left, child.top, right, child.bottom, child.measuredWidth - left - right))
        }
    }

    override fun onScrollTo(l: Int, t: Int) {
        // t is the vertical scroll offset; moving the strip there keeps the header pinned at the
        // top of the visible area.
        titleBounds.offsetTo(titleBounds.left, t)
        invalidate(titleBounds)

        if (footerDrawable != null) {
            // Centres the footer in the parent's visible width at horizontal scroll l and places
            // it just below the content bounds.
            val x = (l + ((parent as View).width - footerBounds.width()) / 2f).toInt()
            val y = contentBounds.bottom.toInt()
            footerBounds.offsetTo(x, y)
            footerDrawable.bounds = footerBounds
        }
    }

    companion object {
        /**
         * All constants are in milliseconds.
         */
        private const val MINUTE: Long = 60 * 1000
        private const val QUARTER_HOUR: Long = 15 * MINUTE
        private const val HALF_HOUR: Long = 30 * MINUTE
        private const val HOUR: Long = 60 * MINUTE

        private fun getStartTime(itineraryItems: List<ItineraryItem>): Long {
            // An empty list yields 0 here.
            var time = itineraryItems.minOfOrNull { it.startMillis } ?: 0L
            return roundToMinutes(time)
        }

        private fun getEndTime(itineraryItems: List<ItineraryItem>): Long {
            var time = itineraryItems.maxOfOrNull { it.endMillis } ?: 0L
            return roundToMinutes(time)
        }

        /**
         * Round a time moment to a given time interval, by default
         *
         * @param time The timestamp to round
         * @param interval The time interval, for example 15_min
         * @return Rounded timestamp to interval, or equals to time if (time % interval == 0)
         */
        private fun roundLowerTime(time: Long, interval: Long): Long {
            // Example with 5-minute steps: 08:07 becomes 08:05, and 08:05 stays as it is.
            return time - time % interval
        }

        /**
         * Round a time moment to a given time interval, by excess
         *
         * @param time The timestamp to round
         * @param interval The time interval, for example 15_min
         * @return Rounded timestamp to interval, or time + interval if (time % interval == 0)
         */
        private fun roundUpperTime(time: Long, interval: Long): Long {
            // Example with 5-minute steps: 09:12 becomes 09:15, and an exact 09:15 becomes 09:20.
            return time + (interval - time % interval)
        }

        private fun roundToMinutes(dateTime: Long): Long {
            // Drops the seconds and milliseconds.
            return dateTime - dateTime % MINUTE
        }

        private fun getMinDuration(itineraryItems: List<ItineraryItem>): Long {
            var minDuration = Long.MAX_VALUE
            // Destructures the second component as the duration; an empty list returns
            // Long.MAX_VALUE.
            for ((_, duration) in itineraryItems) {
                minDuration = minDuration.coerceAtMost(duration)
            }
            return minDuration
        }

        private fun getAverageDuration(itineraryItems: List<ItineraryItem>): Long {
            if (itineraryItems.isEmpty()) {
                return 0
            }

            // Integer division drops any fractional millisecond of the mean.
            return itineraryItems
                .sumOf { it.duration }
                .div(itineraryItems.size)
        }

        /**
         * Argument order is min, value, max.
         */
        private fun clamp(min: Long, value: Long, max: Long): Long {
            if (value < min) {
                return min
            }
            if (value > max) {
                return max
            }
            return value
        }

        /**
         * An average over 45 minutes gives 30-minute columns, over 15 gives 15, over 10 gives 10,
         * and anything else 5; for example, 12 minutes gives 10-minute columns.
         */
        private fun roundMillisPerCol(averageDuration: Long): Long {
            return when {
                averageDuration > HOUR - QUARTER_HOUR -> HALF_HOUR
                averageDuration > QUARTER_HOUR -> QUARTER_HOUR
                averageDuration > QUARTER_HOUR * 2 / 3 -> QUARTER_HOUR * 2 / 3
                else -> QUARTER_HOUR / 3
            }
        }
    }
}
