package net.garvotia.routes.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.core.domain.ColorUtils
import net.garvotia.core.ui.compose.RouteDecoration
import net.garvotia.routes.data.model.Route
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Draws the routes of alert entities, placed as in [MultipleRoutesView]. With more entities than
 * [maxRoutes], the last place shows an overflow icon.
 */
class MultipleRoutesDrawable(
    private val context: Context,
    private val maxRoutes: Int = Int.MAX_VALUE,
) : Drawable() {

    private val routes = mutableListOf<RouteDrawable>()
    private val routeBounds = RectF()

    fun setEntities(entities: List<AlertEntity>) {
        routes.clear()
        // With more entities than maxRoutes, the first maxRoutes - 1 are kept and the overflow
        // icon takes the last place, so at most maxRoutes are drawn. For example, 5 entities and
        // maxRoutes 4 give 3 routes plus the overflow. maxRoutes must be at least 1, since take
        // throws on a negative count.
        val overflow = entities.size > maxRoutes
        (if (overflow) entities.take(maxRoutes - 1) else entities).mapTo(routes) { entity ->
            RouteDrawable(
                context, ColorUtils.parseColor(entity.routeColor), entity.routeLabel,
                Route.getDecorationResId(entity.routeDecoration)
            )
        }
        if (overflow) {
            routes.add(RouteDrawable(context, Color.GRAY, null, Route.getDecorationResId(RouteDecoration.DECORATION_OVERFLOW)))
        }
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        routes.forEachIndexed { index, route ->
            setRouteBounds(index, routes.size, routeBounds)
            route.setBounds(routeBounds)
            route.draw(canvas)
        }
    }

    /**
     * Only the bounds width is read, so every layout is square. A 1-route layout fills it. For 4
     * or more routes, the routes fill a 2-column grid of half-width squares in index order.
     */
    private fun setRouteBounds(index: Int, size: Int, rect: RectF) {
        val width = bounds.width().toFloat()
        val w = width / 2f
        when (size) {
            1 -> rect.set(0f, 0f, width, width)
            2 -> {
                // Two half-width squares overlap along the diagonal. For width 100, w = 50 and
                // overlap ≈ 29.29, so h ≈ 8.58. The first route spans 0..58.58 and the second
                // spans 41.42..100.
                val overlap = (width * sqrt(2.0) / (2 + sqrt(2.0) * 2)).toFloat()
                val h = overlap * 2 - w
                rect.set(index * w, index * w, index * w + w, index * w + w)
                if (index == 0) {
                    rect.right += h
                    rect.bottom += h
                } else {
                    rect.top -= h
                    rect.left -= h
                }
            }
            3 -> {
                // For width 100, top ≈ 50 - 43.30 = 6.70. The first route is centred at the top.
                // The other two sit side by side, raised by top, so the three centres form an
                // equilateral triangle.
                val top = w - (w * sin(Math.toRadians(60.0))).toFloat()
                if (index == 0) {
                    rect.set((width - w) / 2f, 0f, (width - w) / 2f + w, w)
                } else {
                    rect.set((index + 1) % 2 * w, (index + 1) / 2 * w - top, (index + 1) % 2 * w + w, (index + 1) / 2 * w + w - top)
                }
            }
            else -> rect.set(index % 2 * w, index / 2 * w, index % 2 * w + w, index / 2 * w + w)
        }
        // The rects are computed from the origin, then shifted to where the drawable actually
        // sits.
        rect.offset(bounds.left.toFloat(), bounds.top.toFloat())
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
