/*
 * Draws a filled circle in a background colour with an optional icon scaled into a centred inner
 * square half the size of the bounds' smaller side. Setters keep shared state in step: a newly set
 * icon receives the current inner bounds and foreground tint, and onBoundsChange recomputes the
 * square and reapplies it to any icon. Disabling swaps the background paint to a fixed grey while
 * keeping the real colour for re-enabling.
 */
package net.garvotia.routes.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public class IconDrawable extends Drawable {

    private Drawable mIconDrawable;

    private boolean mIsEnabled = true;
    /**
     * Last requested colour, kept even while disabled so setEnabled(true) can restore it.
     */
    private int mBackgroundColor;
    private int mForegroundTint;

    private final Rect mBounds = new Rect();
    private final Rect mInnerBounds = new Rect();
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconDrawable() {
    }

    public IconDrawable(Context context, int backColor, @DrawableRes int iconResId, @ColorInt int iconTint) {
        this();
        setIconResId(context, iconResId);
        setBackgroundColor(backColor);
        setIconColorTint(iconTint);
    }

    public void setBackgroundColor(@ColorInt int backgroundColor) {
        mBackgroundColor = backgroundColor;
        // While disabled the paint stays grey; the new colour only shows after re-enabling.
        if (mIsEnabled) {
            mBackgroundPaint.setColor(backgroundColor);
        }
    }

    public void setIconDrawable(@Nullable Drawable drawable) {
        if (drawable == null) {
            mIconDrawable = null;
        } else {
            // mutate gives this icon its own state, so the bounds and colour filter set here do
            // not reach other users of the same resource drawable.
            mIconDrawable = drawable.mutate();
            mIconDrawable.setBounds(mInnerBounds);
            mIconDrawable.setColorFilter(mForegroundTint, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setIconResId(Context context, @DrawableRes int resId) {
        if (resId == 0) {
            setIconDrawable(null);
        } else {
            final Drawable iconDrawable = ContextCompat.getDrawable(context, resId);
            setIconDrawable(iconDrawable);
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        // Radius is half the width only, by integer division, centred on the bounds; the icon is
        // drawn over the circle.
        canvas.drawCircle(mBounds.centerX(), mBounds.centerY(), mBounds.width() / 2, mBackgroundPaint);

        if (mIconDrawable != null) {
            mIconDrawable.draw(canvas);
        }
    }

    /**
     * Alpha and colour filter requests are ignored; calls to these two have no effect.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    public void setIconColorTint(@ColorInt int color) {
        mForegroundTint = color;
        if (mIconDrawable != null) {
            mIconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Each float edge is truncated toward zero before use, e.g. 10.9 becomes 10.
     */
    public void setBounds(RectF bounds) {
        setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        mBounds.set(bounds);

        // Position the inner bounds from the center of the outer.
        final int minSize = Math.min(bounds.height(), bounds.width());
        // Bounds (0,0,100,60) give minSize 60, leftovers 40 and 0, innerSize 30, and after the
        // three offsets an inner square (35,15,65,45) centred on (50,30).
        final int remainingWidth = bounds.width() - minSize;
        final int remainingHeight = bounds.height() - minSize;
        // minSize / 2 is already integer division, so odd sizes round down (61 gives 30) before
        // Math.round sees the value.
        final int innerSize = Math.round(minSize / 2);
        mInnerBounds.set(0, 0, innerSize, innerSize);
        mInnerBounds.offset(mBounds.left, mBounds.top);
        mInnerBounds.offset((minSize - innerSize) / 2, (minSize - innerSize) / 2);
        mInnerBounds.offset(remainingWidth / 2, remainingHeight / 2);

        if (mIconDrawable != null) {
            mIconDrawable.setBounds(mInnerBounds);
        }
    }

    public int getForegroundTint() {
        return mForegroundTint;
    }

    /**
     * Returns the internal rect itself, which onBoundsChange overwrites in place.
     */
    protected Rect getInnerBounds() {
        return mInnerBounds;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
        // Fixed grey replaces the background while disabled; mBackgroundColor is left untouched
        // for re-enabling.
        mBackgroundPaint.setColor(enabled ? mBackgroundColor : 0xFFBDBDBD);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
