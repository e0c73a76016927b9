/*
 * Lays out route drawables as a grid of square cells, filled row by row from left to right.
 * onMeasure works out the column count from the available width and the height from the row count.
 * onDraw moves one reused rectangle to each cell and draws that route into it. setRoutes replaces
 * the drawables and requests layout, because the height depends on how many there are.
 */
package net.garvotia.routes.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.garvotia.R;
import net.garvotia.routes.data.model.Route;

public class GridRoutesView extends View {

    /**
     * Filled by setRoutes, or with numbered gray placeholders when shown in a layout editor.
     */
    private final List<RouteDrawable> mRouteDrawables;
    private final RectF mTempRectF = new RectF();
    private final RectF mRouteBounds = new RectF();

    private int mRouteSize;
    private int mColCount;

    private int mEditViewRouteSize;

    public GridRoutesView(final Context context) {
        this(context, null);
    }

    public GridRoutesView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridRoutesView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.GridRoutesView, defStyle, 0);

        mRouteSize = a.getDimensionPixelSize(R.styleable.GridRoutesView_routeSize, -1);
        mEditViewRouteSize = a.getInt(R.styleable.GridRoutesView_editModeRouteCount, 0);

        a.recycle();

        mRouteBounds.set(0, 0, mRouteSize, mRouteSize);
        mRouteDrawables = new ArrayList<>();

        // In a layout editor, editModeRouteCount placeholders labelled 0, 1, 2 and so on stand in
        // for real routes.
        if (isInEditMode()) {
            for (int i = 0; i < mEditViewRouteSize; i++) {
                mRouteDrawables.add(new RouteDrawable(getContext(), Color.GRAY, String.valueOf(i), 0));
            }
        }
    }

    public void setRoutes(final List<Route> routes) {
        mRouteDrawables.clear();
        if (routes != null) {
            for (Route route : routes) {
                mRouteDrawables.add(new RouteDrawable(getContext(), route));
            }
        }

        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int layoutWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: 1000 px of width with 200 px routes gives 5 columns, and a width narrower than
        // one cell still gives 1 column.
        mColCount = (int) Math.max(1, (float)layoutWidth / mRouteSize);
        // With 12 routes and 5 columns, ceil(12/5) = 3 rows, so the height is 600 px; an empty
        // list still reserves one row.
        final int layoutHeight = (int) Math.max(1, Math.ceil((float)mRouteDrawables.size() / mColCount)) * mRouteSize;

        setMeasuredDimension(layoutWidth, layoutHeight);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (mRouteDrawables.isEmpty()) {
            return;
        }

        // offsetTo later only moves this copy, so it keeps the routeSize width and height for
        // every cell.
        mTempRectF.set(mRouteBounds);

        final int size = mRouteDrawables.size();
        for (int i = 0; i < size; i++) {
            final RouteDrawable routeDrawable = mRouteDrawables.get(i);
            if (routeDrawable != null) {
                setRouteBounds(i, mTempRectF);
                drawRoute(canvas, mTempRectF, routeDrawable);
            }
        }
    }

    private void setRouteBounds(final int index, final RectF routeRect) {
        // Index 7 with 5 columns lands at column 2, row 1, so for 200 px cells the rectangle moves
        // to (400, 200) and keeps its size.
        final int col = index % mColCount;
        final int line = index / mColCount;
        routeRect.offsetTo(col * routeRect.width(), line * routeRect.height());
    }

    private void drawRoute(final Canvas canvas, final RectF rect, final RouteDrawable routeDrawable) {
        routeDrawable.setBounds(rect);
        routeDrawable.draw(canvas);
    }
}
