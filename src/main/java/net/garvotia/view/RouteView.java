/*
 * Draws a square route pictogram, a RouteDrawable placed at the left edge and centred vertically,
 * plus an optional small drawable pinned to the bottom-right corner. Attributes give a fixed icon
 * size, a small-icon resource and its visibility. setRoute creates the drawable once and
 * afterwards updates it in place. onSizeChanged recomputes both sets of bounds, and each setter
 * invalidates so onDraw repaints the pictogram and the small icon. The measured height always
 * comes from the width.
 */
package net.garvotia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import net.garvotia.R;
import net.garvotia.data.model.Route;
import net.garvotia.drawable.RouteDrawable;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.RouteDecorationUtils;

/**
 * Vue qui affiche un numéro de ligne et un pictogramme lui correspondant.
 */
public class RouteView extends View {

	private static final String TAG = LogUtil.makeLogTag(RouteView.class);

	private final Rect mRouteIconBounds;
	private RouteDrawable mRouteIcon;
	private final Rect mSmallIconBounds;
	private Drawable mSmallIcon;
	private boolean mSmallIconVisible;
	/**
	 * Pixel size from the attributes; -1 means unset, and the icon then takes the smaller side of
	 * the view.
	 */
	private int mIconSize;

	public RouteView(final Context context) {
		this(context, null);
	}

	public RouteView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RouteView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Clears the will-not-draw flag so onDraw is called.
		setWillNotDraw(false);
		
		final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.RouteView, defStyle, 0);

		// Indexes follow the order of R.styleable.RouteView: 0 is the icon size, 1 the small icon,
		// 2 its visibility.
		mIconSize = arr.getDimensionPixelSize(0, -1);

		final int smallIcon = arr.getResourceId(1, 0);
		mSmallIconVisible = arr.getBoolean(2, false);

		arr.recycle();

		// Both rects must exist before setSmallIcon below, which writes into mSmallIconBounds.
		mRouteIconBounds = new Rect();
		mSmallIconBounds = new Rect();

		if (smallIcon != 0) {
			setSmallIcon(smallIcon);
		}

		// The layout editor preview shows a grey sample route.
		if (isInEditMode()) {
			setRoute(0xFFCCCCCC, "007");
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		if (mRouteIcon != null) {
			mRouteIcon.setEnabled(enabled);
		}
	}

	/**
	 * Affiche un numéro de ligne et choisit le pictogramme correspondant.
	 *
	 * @param color
	 *            la couleur du pictogramme
	 * @param routeNumber
	 *            le numéro de ligne
	 */
	public void setRoute(final int color, final String routeNumber) {
		setRoute(color, routeNumber, 0);
	}

	/**
	 * Affiche un numéro de ligne et choisit le pictogramme correspondant.
	 *
	 * @param color
	 *            la couleur du pictogramme
	 * @param routeNumber
	 *            le numéro de ligne
	 * @param decorationType
	 *            le type de décoration
	 */
	public void setRoute(final int color, final String routeNumber, final int decorationType) {
		final int decorationResId = RouteDecorationUtils.getDecorationResId(decorationType);

		// The drawable is reused after the first call. The enabled state is copied because
		// setEnabled may have run before the drawable existed.
		if (mRouteIcon == null) {
			mRouteIcon = new RouteDrawable(getContext(), color, routeNumber, decorationResId);
		}
		else {
			mRouteIcon.setRoute(getContext(), color, routeNumber, decorationResId);
		}
		mRouteIcon.setEnabled(isEnabled());

		// Before the first size change this rect is still empty; onSizeChanged later sets the real
		// bounds.
		if (mRouteIconBounds != null) {
			mRouteIcon.setBounds(mRouteIconBounds);
		}

		invalidate();
	}

	/**
	 * Affiche un numéro de ligne et choisit le pictogramme correspondant.
	 *
	 * @param route
	 *            la ligne.
	 */
	public void setRoute(final Route route) {
		// A null route drops the pictogram, so onDraw draws none.
		if (route == null) {
			mRouteIcon = null;
		}
		else {
			if (mRouteIcon == null) {
				mRouteIcon = new RouteDrawable(getContext(), route);
			}
			else {
				mRouteIcon.setRoute(getContext(), route);
			}

			if (mRouteIconBounds != null) {
				mRouteIcon.setBounds(mRouteIconBounds);
			}

		}

		invalidate();
	}

	public void setSmallIcon(final int resId) {
		if (resId == 0) {
			mSmallIcon = null;
			mSmallIconBounds.setEmpty();
		}
		else {
			mSmallIcon = ContextCompat.getDrawable(getContext(), resId);
			// The icon starts as a square whose side is the drawable's intrinsic width. It is then
			// placed using the current size, which is zero before layout and is placed again in
			// onSizeChanged.
			mSmallIconBounds.set(0, 0, mSmallIcon.getIntrinsicWidth(), mSmallIcon.getIntrinsicWidth());
			computeSmallIconBounds(getWidth(), getHeight());
		}
		invalidate();
	}

	public void setSmallIconVisible(final boolean visible) {
		mSmallIconVisible = visible;
		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The width is taken from the spec whatever its mode, and the height is the width plus the
		// vertical padding. For example, 48 px wide with 4 px padding top and bottom gives a
		// height of 56.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = width + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		computeRouteIconBounds(w, h);
		computeSmallIconBounds(w, h);
	}

	/**
	 * Example: a 48 x 56 view with no size attribute gives size 48 and offset (56 - 48) / 2 = 4,
	 * so the bounds are (0, 4, 48, 52).
	 */
	private void computeRouteIconBounds(final int width, final int height) {
		final int size;
		if (mIconSize > -1) {
			size = mIconSize;
		}
		else {
			size = Math.min(width, height);
		}

		mRouteIconBounds.set(0, 0, size, size);
		mRouteIconBounds.offset(0, (height - size) / 2);

		if (mRouteIcon != null) {
			mRouteIcon.setBounds(mRouteIconBounds);
		}
	}

	private void computeSmallIconBounds(final int width, final int height) {
		// Skipped when there is no icon or its bounds are empty.
		if (mSmallIcon != null && !mSmallIconBounds.isEmpty()) {
			// Example: a 16 px icon in a 48 x 56 view moves to (32, 40, 48, 56).
			mSmallIconBounds.offsetTo(width - mSmallIconBounds.width(), height - mSmallIconBounds.height());
			mSmallIcon.setBounds(mSmallIconBounds.left, mSmallIconBounds.top, mSmallIconBounds.right, mSmallIconBounds.bottom);
		}

	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Align the background with the route icon
		final Drawable background = getBackground();
		if (background != null) {
			background.setBounds(mRouteIconBounds);
		}

		if (mRouteIcon != null) {
			mRouteIcon.draw(canvas);
		}

		// The visibility flag only hides the icon; the drawable and its bounds are kept.
		if (mSmallIconVisible && mSmallIcon != null && !mSmallIconBounds.isEmpty()) {
			mSmallIcon.draw(canvas);
		}
	}
}
