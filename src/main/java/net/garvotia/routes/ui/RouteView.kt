package net.garvotia.routes.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import net.garvotia.R
import net.garvotia.routes.data.model.Route

import timber.log.Timber

/**
 * Composant personnalisé permettant d'afficher une icône de ligne.
 */
class RouteView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Bounding rect de l'icône de la ligne. */
    private val routeIconBounds = Rect()

    /** Bounding rect de l'icône de la petite [Drawable]. */
    private val smallIconBounds = Rect()

    /** Drawable représentant la ligne. */
    private var routeIcon: RouteDrawable? = null

    /** Lettre de la ligne. */
    private var routeLetter: String? = null

    /** Taille personnalisée de l'icône de la ligne. */
    private val iconSize: Int

    /** Petite icône. */
    private var smallIcon: Drawable? = null

    /** Visibilité de la petite icône. */
    private var smallIconVisible: Boolean

    init {
        // Without this the View skips onDraw whenever it has no background, and the route icon
        // would never be painted.
        setWillNotDraw(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isScreenReaderFocusable = true
        }
        // Only an AUTO value is raised to YES, so an explicit choice made in layout XML is kept.
        if (importantForAccessibility == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        }

        val ta = context.obtainStyledAttributes(attrs, R.styleable.RouteView, 0, 0)
        // -1 means no custom size; computeRouteIconBounds then falls back to the smaller of width
        // and height.
        iconSize = ta.getDimensionPixelSize(R.styleable.RouteView_iconSize, -1)
        val smallIconDrawableId = ta.getResourceId(R.styleable.RouteView_smallIcon, 0)
        smallIconVisible = ta.getBoolean(R.styleable.RouteView_smallIconVisible, false)
        // The TypedArray is released before setSmallIcon runs, so nothing after this reads from
        // it.
        ta.recycle()

        if (smallIconDrawableId != 0) {
            setSmallIcon(smallIconDrawableId)
        }
        // The layout editor gets a sample route so the preview is not blank.
        if (isInEditMode) {
            setRoute(Color.GRAY, "007")
        }
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        event.className = RouteView::class.java.name
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // The spoken text is built from the route letter, which stays null after setRoute(null).
        info.text = context.getString(R.string.format_route, routeLetter)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        routeIcon?.isEnabled = enabled
    }

    /**
     * Définit la ligne.
     *
     * @param routeColor couleur de fond de l'icône.
     * @param routeLetter lettre de la ligne de l'icône.
     */
    @JvmOverloads
    fun setRoute(routeColor: Int, routeLetter: String?, decoration: Int = 0) {
        Timber.d("setRoute %d %s %d", routeColor, routeLetter, decoration)
        setRouteLetter(routeLetter)
        val decorationResId = Route.getDecorationResId(decoration)

        if (routeIcon == null) {
            routeIcon = RouteDrawable(context, routeColor, routeLetter, decorationResId)
        } else {
            routeIcon!!.setRoute(context, routeColor, routeLetter, decorationResId)
        }
        // The drawable follows the view's enabled state, whether it was just created or reused.
        routeIcon!!.isEnabled = isEnabled
        routeIcon!!.bounds = routeIconBounds
        invalidate()
    }

    /**
     * Définit la ligne.
     *
     * @param route la ligne de l'icône.
     */
    fun setRoute(route: Route?) {
        Timber.d("setRoute %s", route)
        if (route == null) {
            // Dropping the drawable makes onDraw paint no route icon at all.
            routeIcon = null
            setRouteLetter(null)
        } else {
            setRouteLetter(route.letter)
            if (routeIcon == null) {
                routeIcon = RouteDrawable(context, route)
            } else {
                routeIcon!!.setRoute(context, route)
            }
            routeIcon!!.bounds = routeIconBounds
        }
        invalidate()
    }

    /**
     * Définit la lettre de la ligne.
     *
     * @param routeLetter la lettre de la ligne.
     */
    private fun setRouteLetter(routeLetter: String?) {
        this.routeLetter = routeLetter
    }

    /**
     * Définit la Drawable de la petite icône.
     *
     * @param resId identifiant de la Drawable.
     */
    fun setSmallIcon(@DrawableRes resId: Int) {
        Timber.d("setSmallIcon %d", resId)
        if (resId == 0) {
            smallIcon = null
            smallIconBounds.setEmpty()
        } else {
            smallIcon = ContextCompat.getDrawable(context, resId)
            // Starts at the origin with the intrinsic size; before layout width and height are 0,
            // so onSizeChanged repositions it later.
            smallIconBounds.set(0, 0, smallIcon!!.intrinsicWidth, smallIcon!!.intrinsicHeight)
            computeSmallIconBounds(width, height)
        }
        invalidate()
    }

    /**
     * Définit la visibilité de la petite icône.
     *
     * @param visible la visibilité.
     */
    fun setSmallIconVisible(visible: Boolean) {
        smallIconVisible = visible
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // The height is the width plus vertical padding, and the height spec is ignored. For
        // example, width 48 with 4 px top and bottom padding gives height 56.
        setMeasuredDimension(width, paddingTop + width + paddingBottom)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        computeRouteIconBounds(w, h)
        computeSmallIconBounds(w, h)
    }

    /**
     * Calcul la zone de l'icône de la ligne.
     *
     * @param w width de la vue.
     * @param h height de la vue.
     */
    private fun computeRouteIconBounds(w: Int, h: Int) {
        // With w=100 and h=60 and no iconSize, the side is 60 and the offset is 0. With
        // iconSize=40 and h=60, the top is 10, so the icon is centred vertically.
        val defaultSize = if (iconSize > -1) iconSize else w.coerceAtMost(h)
        routeIconBounds[0, 0, defaultSize] = defaultSize
        routeIconBounds.offset(0, (h - defaultSize) / 2)
        if (routeIcon != null) {
            routeIcon!!.bounds = routeIconBounds
        }
    }

    /**
     * Calcul de la zone de la petite icône.
     *
     * @param w width de la vue.
     * @param h height de la vue.
     */
    private fun computeSmallIconBounds(w: Int, h: Int) {
        if (smallIcon != null && !smallIconBounds.isEmpty) {
            // Pins the icon to the bottom-right corner. A 24x24 icon in a 100x100 view gets
            // left=76 and top=76.
            smallIconBounds.offsetTo(w - smallIconBounds.width(), h - smallIconBounds.height())
            smallIcon!!.setBounds(
                smallIconBounds.left, smallIconBounds.top,
                smallIconBounds.right, smallIconBounds.bottom
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (background != null) {
            // The background is limited to the route icon square instead of the whole view.
            background.bounds = routeIconBounds
        }

        if (routeIcon != null) {
            routeIcon!!.draw(canvas)
        }

        // Empty bounds mean there is no icon or its intrinsic size is zero, so nothing is drawn.
        if (smallIconVisible && smallIcon != null && !smallIconBounds.isEmpty) {
            smallIcon!!.draw(canvas)
        }
    }
}
