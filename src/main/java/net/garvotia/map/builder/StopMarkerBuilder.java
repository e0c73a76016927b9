/*
 * Draws the content of a stop's map marker from the stop's list of routes. At detailed zoom it
 * draws a grid of square route badges, and otherwise it draws a coloured dot inside a white ring.
 * The constructor derives the badge size from the label font, so that six badges and their gaps
 * set the content's maximum width. getContentBounds sizes the grid from the route count, and
 * drawDetailedContent fills it row by row within those bounds. With no routes, both fall back to a
 * short "no service" text label.
 */
package net.garvotia.map.builder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;

import java.util.List;

import net.garvotia.R;
import net.garvotia.data.model.Route;
import net.garvotia.drawable.RouteDrawable;

public class StopMarkerBuilder<T> extends MarkerBuilder<T, List<Route>> {

    /**
     * Scratch rectangle that getTextBounds fills with the size of the no-service label.
     */
    protected final Rect mTextBounds = new Rect();

    /**
     * Scratch rectangles reused on every draw: the float one holds the current badge's bounds, the
     * int one the rounded label area.
     */
    protected final RectF mTempRectF = new RectF();
    protected final Rect mTempRect = new Rect();

    protected final TextPaint mLabelTextPaint;
    protected final Paint mPaint;

    /**
     * Gap in pixels between badges, both across and down, derived from 2 through getDensitySize.
     */
    protected final int mScaledRoutesPadding;
    /**
     * Side of each square route badge: the label-font width of "MM" plus the gap.
     */
    protected final float mRouteBoxSize;

    /**
     * Fill colour of the plain stop dot; starts as the stop colour resource.
     */
    protected int mStopsColor;

    public StopMarkerBuilder(Context context) {
        super(context);

        // Set before the label paint is built, so getTextColor below returns black.
        setTextColor(Color.BLACK);
        mScaledRoutesPadding = getDensitySize(2);

        mStopsColor = ContextCompat.getColor(context, R.color.stop);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Initialisation du label
        mLabelTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mLabelTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        mLabelTextPaint.setTextSize(getScaledSize(12));
        mLabelTextPaint.setColor(getTextColor());
        mLabelTextPaint.setTextSize(getScaledSize(12f));

        final float textWidth = mLabelTextPaint.measureText("MM");
        mRouteBoxSize = textWidth + mScaledRoutesPadding;
        // Example: with a badge of 30 and a gap of 4, ceil(30*6 + 4*5) = 200, which is exactly six
        // badges and five gaps in one row.
        final int maxWidth = (int) (Math.ceil(mRouteBoxSize * 6 + mScaledRoutesPadding * 5));
        setContentMaxWidth(maxWidth);
    }

    /**
     * Affects only later drawDefaultContent calls.
     */
    public void setStopsColor(final int stopsColor) {
        this.mStopsColor = stopsColor;
    }

    /**
     * Columns are the whole badges that fit in the smaller of the max width and one row holding
     * every route, with at least 1. Rows are the route count divided by columns, rounded up.
     * Example with badge 30, gap 4 and max 200 for 8 routes: min(200, 240)/30 gives 6 columns,
     * ceil(8/6) gives 2 rows, and the bounds are 200 wide by 64 tall. Only right and bottom are
     * written.
     */
    @Override
    protected void getContentBounds(final T item, final List<Route> routes, final RectF outBounds) {
        int size = routes.size();

        if (size > 0) {
            final int maxBoxWidth = (int) (Math.max(1, Math.min(getContentMaxWidth(), mRouteBoxSize * size) / mRouteBoxSize));
            final int lineCount = (int) Math.ceil(((float) size) / maxBoxWidth);

            final float textBoxWidth = mRouteBoxSize * maxBoxWidth + mScaledRoutesPadding * (maxBoxWidth - 1);
            final float textBoxHeight = mRouteBoxSize * lineCount + mScaledRoutesPadding * (lineCount - 1);

            outBounds.right = textBoxWidth;
            outBounds.bottom = textBoxHeight;
        } else {
            // With no routes the content is sized to the short no-service string, matching what
            // drawDetailedContent draws in that case.
            final String labelStr = getContext().getString(R.string.ui_route_noService_short);
            getTextBounds(labelStr, mTextBounds, mLabelTextPaint);
            outBounds.set(mTextBounds);
        }
    }

    /**
     * Places a RouteDrawable at the badge rectangle, starting at the top-left of contentBounds,
     * then steps right by badge plus gap. Example with a width of 200, badge 30 and gap 4: lefts
     * are 0, 34, …, 170. After the sixth badge the right edge would be 234, which is past 200, so
     * the next badge wraps to the left edge with a top of 34.
     */
    @Override
    protected void drawDetailedContent(T item, List<Route> routes, Canvas canvas, RectF contentBounds) {
        // Calcul de la zone d'affichage d'une ligne
        mTempRectF.set(0, 0, mRouteBoxSize, mRouteBoxSize);
        mTempRectF.left = contentBounds.left;
        mTempRectF.top = contentBounds.top;
        mTempRectF.bottom = mTempRectF.top + mRouteBoxSize;
        mTempRectF.right = mTempRectF.left + mRouteBoxSize;

        final int routesSize = routes.size();

        // The no-service text is drawn into the content bounds rounded to whole pixels.
        if (routesSize == 0) {
            contentBounds.round(mTempRect);
            drawText(canvas, getContext().getString(R.string.ui_route_noService_short), mTempRect, mLabelTextPaint);
        } else {
            for (int i = 0; i < routesSize; i++) {
                final Route route = routes.get(i);
                // A new drawable is made for each route and drawn with fake bold text.
                final RouteDrawable drawable = new RouteDrawable(getContext(), route);
                drawable.setFakeBoldText(true);
                drawable.setBounds(mTempRectF);
                drawable.draw(canvas);

                if (i < routesSize - 1) {
                    mTempRectF.offset(mRouteBoxSize + mScaledRoutesPadding, 0);
                } else {
                    mTempRectF.offset(mRouteBoxSize, 0);
                }

                if (mTempRectF.right > contentBounds.right) {
                    mTempRectF.left = contentBounds.left;
                    mTempRectF.top = mTempRectF.top + mRouteBoxSize + mScaledRoutesPadding;
                    mTempRectF.bottom = mTempRectF.top + mRouteBoxSize;
                    mTempRectF.right = mTempRectF.left + mRouteBoxSize;
                }
            }
        }
    }

    /**
     * Ignores the item, the routes and the content bounds. Draws a white circle of the scaled
     * radius centred at (radius, radius), then a stop-coloured circle that is smaller by the
     * border width. The white one must come first, so that only a ring of it stays visible.
     */
    @Override
    protected void drawDefaultContent(T item, List<Route> routes, final Canvas canvas, final RectF contentBounds) {
        mTempRectF.set(getScaledRadiusBorder(),
                getScaledRadiusBorder(),
                contentBounds.width() - getScaledRadiusBorder(),
                contentBounds.width() - getScaledRadiusBorder());

        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(getScaledRadius(), getScaledRadius(), getScaledRadius(), mPaint);

        mPaint.setColor(mStopsColor);
        canvas.drawCircle(getScaledRadius(), getScaledRadius(), getScaledRadius() - getScaledRadiusBorder(), mPaint);
    }

}
