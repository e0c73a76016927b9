/*
 * Draws a square icon made of one badge per route or alert, or a default traffic icon when there
 * are none. setRoutes and setTargets rebuild the shared badge list and request a new layout and
 * redraw. onMeasure derives the height from the badge count, and onDraw places each badge with
 * setRouteBounds before drawing it. For four or more badges, the grid rows that setRouteBounds
 * lays out below the first square rely on the extra height reserved by onMeasure.
 */
package net.garvotia.routes.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.garvotia.R;
import net.garvotia.alerts.data.model.AlertEntity;
import net.garvotia.core.domain.ColorUtils;
import net.garvotia.routes.data.model.Route;

/**
 * Cette vue permet de dessiner une liste de lignes, utilisée pour les icônes de trafic.
 */
public class MultipleRoutesView extends View {

    /**
     * Scratch rectangles reused on each draw so onDraw allocates none; they are overwritten before
     * every use.
     */
    private final RectF mTempRectF = new RectF();
    private final Rect mTempRect = new Rect();

    /**
     * Couleur de fond de l'icône par défaut.
     */
    private final Paint mBackgroundPaint;

    private final List<RouteDrawable> mRoutes;
    /**
     * Alerts last given to setTargets; setRoutes leaves it unchanged.
     */
    private List<AlertEntity> mTargets;
    private int mDefaultBackgroundColor;

    public MultipleRoutesView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRoutes = new ArrayList<>();

        // Autorise le dessin du View.
        setWillNotDraw(false);

        mDefaultBackgroundColor = ContextCompat.getColor(context, R.color.perturbation);
    }

    public MultipleRoutesView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultipleRoutesView(final Context context) {
        this(context, null);
    }

    /**
     * Rebuilds every badge from the routes; the layout is requested again because the measured
     * height depends on the badge count.
     */
    public void setRoutes(List<Route> routes) {
        mRoutes.clear();

        // Préparation des lignes.
        for (Route route : routes) {
            RouteDrawable routeDrawable = new RouteDrawable(getContext(), route);
            mRoutes.add(routeDrawable);
        }

        // Modification de la taille calculée par le layout.
        requestLayout();
        // Redemande la redessin du layout.
        invalidate();
    }

    public List<AlertEntity> getTargets() {
        return mTargets;
    }

    /**
     * Builds one badge per alert from its route colour string, label and decoration, replacing the
     * current badges.
     */
    public void setTargets(List<AlertEntity> targets) {
        mTargets = targets;
        mRoutes.clear();

        // Préparation des lignes.
        for (AlertEntity target : targets) {
            RouteDrawable routeDrawable = new RouteDrawable(getContext(),
                    ColorUtils.INSTANCE.parseColor(target.getRouteColor()),
                    target.getRouteLabel(), Route.getDecorationResId(target.getRouteDecoration()));
            mRoutes.add(routeDrawable);
        }

        // Modification de la taille calculée par le layout.
        requestLayout();
        // Redemande la redessin du layout.
        invalidate();
    }

    /**
     * let our View know how big it wants to be
     *
     * @see android.view.View#measure(int, int)
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int x = MeasureSpec.getSize(widthMeasureSpec);
        // Height is the larger of the width and half a width per pair of badges: width 100 with
        // five badges gives ceil(5/2) = 3 rows of 50, so 150, while up to four badges give 100.
        final int y = (int) Math.ceil(Math.max(x, Math.ceil((float) mRoutes.size() / 2) * (x / 2f)));

        // CRITICAL : set our measured dimension(which MUST be called before the end of onMeasure() )
        this.setMeasuredDimension(x, y);
    }

    /**
     * Dessine les lignes, ou l'icône par défaut s'il n'y en a aucune.
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getWidth();

        RectF routeRectF = mTempRectF;
        routeRectF.set(0, 0, width, height);

        if (mRoutes.isEmpty()) {
            drawDefaultIcon(canvas, routeRectF);
        } else {
            final int size = mRoutes.size();
            for (int i = 0; i < size; i++) {
                RouteDrawable route = mRoutes.get(i);
                // Null entries are skipped but keep their index, so the other badges stay in
                // place.
                if (route != null) {
                    setRouteBounds(i, size, routeRectF);
                    drawRoute(canvas, routeRectF, route);
                }
            }
        }
    }

    private void setRouteBounds(final int index, final int size, final RectF rectF) {
        if (size == 1) {
            rectF.set(0, 0, getWidth(), getWidth());
        } else if (size == 2) {
            // For two badges, squares of side w = width/2 on the diagonal each grow by h toward
            // the other: with width and height 100, overlap ≈ 29.3 and h ≈ 8.6, so the boxes span
            // 0–58.6 and 41.4–100 on both axes.
            float overlap = (float) (getHeight() * Math.sqrt(2) / (2 + Math.sqrt(2) * 2));
            float w = getWidth() / 2f;
            float h = overlap * 2 - w;
            rectF.set(0, 0, w, w);
            rectF.offset(index * w, index * w);
            if (index == 0) {
                rectF.right += h;
                rectF.bottom += h;
            } else {
                rectF.top -= h;
                rectF.left -= h;
            }
        } else if (size == 3) {
            float w = getWidth() / 2f;
            // The lower pair is lifted by w(1 − sin 60°) so the three centres form an equilateral
            // triangle of side w: with width 100 the lift is about 6.7, badge 0 spans 25–75 by
            // 0–50, and badges 1 and 2 span 0–50 and 50–100 by 43.3–93.3.
            float top = w - (float) (w * Math.sin(Math.toRadians(60)));
            if (index == 0) {
                rectF.set((getWidth() - w) / 2f, 0, (getWidth() - w) / 2f + w, w);
            } else {
                rectF.set((index + 1) % 2 * w, ((index + 1) / 2) * w - top, (index + 1) % 2 * w + w, ((index + 1) / 2) * w + w - top);
            }

        } else {
            float w = getWidth() / 2f;
            // Two-column grid of half-width cells: with width 100, index 4 lands at 0–50 by
            // 100–150, the row that onMeasure reserved.
            rectF.set((index % 2) * w, (index / 2) * w, (index % 2) * w + w, (index / 2) * w + w);
        }
    }

    private void drawRoute(final Canvas canvas, final RectF rectF, final RouteDrawable route) {
        // The int casts truncate the float edges, so neighbouring badges may be off by a pixel.
        route.setBounds((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        route.draw(canvas);
    }

    /**
     * Dessine l'icône par défaut.
     *
     * @param canvas The canvas to draw upon.
     */
    private void drawDefaultIcon(final Canvas canvas, final RectF rectF) {
        mBackgroundPaint.setColor(mDefaultBackgroundColor);
        canvas.drawOval(rectF, mBackgroundPaint);

        rectF.roundOut(mTempRect);
        final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_traffic);
        if (drawable == null) {
            return;
        }
        // mutate gives this drawable its own state, so the white tint does not reach other
        // drawables loaded from the same resource.
        final Drawable tinted = drawable.mutate();
        tinted.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        tinted.setBounds(mTempRect);
        tinted.draw(canvas);
    }
}
