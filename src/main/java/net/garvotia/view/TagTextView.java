/*
 * A text view for a tag chip whose end compound drawable acts as a close button. onFinishInflate
 * records the drawable's width, onSizeChanged turns it into a full-height hit rectangle at the end
 * edge, and onTouchEvent routes touches inside that rectangle to the close listener.
 * getMinTagWidth measures the text and adds padding and the close area to report the width the tag
 * needs.
 */
package net.garvotia.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TagTextView extends AppCompatTextView {

    public interface OnCloseClickListener {
        void onCloseClick(final View view);
    }

    private OnCloseClickListener mOnCloseClickListener;
    private int mDrawableWidth;

    private final Rect mCloseBounds = new Rect();
    private final Rect mTextBounds = new Rect();

    public TagTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TagTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagTextView(final Context context) {
        this(context, null, 0);
    }

    public void setOnCloseClickListener(final OnCloseClickListener onCloseClickListener) {
        mOnCloseClickListener = onCloseClickListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Index 2 of the relative drawables is the end drawable; its width is taken only while the
        // stored width is still zero.
        final Drawable drawable = getCompoundDrawablesRelative()[2];
        if (drawable != null && mDrawableWidth == 0) {
            mDrawableWidth = drawable.getIntrinsicWidth();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The close area covers drawable, end padding and drawable padding: a 24 px drawable, 8 px
        // end padding and 4 px drawable padding in a 200 px wide view give left 164, right 200, or
        // left 0, right 36 in right-to-left layouts.
        final int size = mDrawableWidth + getPaddingEnd() + getCompoundDrawablePadding();
        mCloseBounds.top = 0;
        mCloseBounds.bottom = h;
        final boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        mCloseBounds.left = rtl ? 0 : w - size;
        mCloseBounds.right = rtl ? size : w;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final boolean actionUp = event.getActionMasked() == MotionEvent.ACTION_UP;
        boolean hitCloseButton = mCloseBounds.contains((int) event.getX(), (int) event.getY());
        // Touches in the close area are consumed only when a listener is set, and the listener
        // fires only on ACTION_UP, so down and move events are swallowed without a call.
        if (mOnCloseClickListener != null && hitCloseButton) {
            if (actionUp) {
                mOnCloseClickListener.onCloseClick(this);
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public int getMinTagWidth() {
        // 10 is a fudge factor.
        final Paint p = getPaint();
        final CharSequence text = getText();
        // Measures into a reused rect; mCloseBounds stays empty until the first onSizeChanged, so
        // calls made before layout leave out the close area.
        p.getTextBounds(text.toString(), 0, text.length(), mTextBounds);
        return getPaddingLeft() + getPaddingRight() + getCompoundDrawablePadding() + mTextBounds.width() + mCloseBounds.width() + 10;
    }
}
