/*
 * A ScrollView that reports each scroll change as deltas to its registered callbacks and only
 * takes over a drag that starts over a chosen content view or the floating header above it.
 * setContentViewId and setFloatingHeaderViewId must be called after the child views exist, since
 * they look them up in this view's hierarchy. onScrollChanged keeps the scroll offset that the hit
 * test in onInterceptTouchEvent uses.
 */
package net.garvotia.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

import net.garvotia.utils.LogUtil;

public class ObservableScrollView extends ScrollView {
    private static final String TAG = LogUtil.makeLogTag(ObservableScrollView.class);

    private final ArrayList<Callbacks> mCallbacks = new ArrayList<>();
    private final Rect mContentViewRect = new Rect();
    private final Rect mFloatingHeaderViewRect = new Rect();
    private View mContentView;
    private View mFloatingHeaderView;
    private int mScrollTop;
    private boolean mHit;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mContentView != null) {
                    mContentView.getHitRect(mContentViewRect);

                    if (mFloatingHeaderView != null) {
                        mFloatingHeaderView.getHitRect(mFloatingHeaderViewRect);
                        // Extends the hit area upward to the floating header's top, so a press on
                        // the header also counts.
                        mContentViewRect.top = Math.min(mContentViewRect.top, mFloatingHeaderViewRect.top);
                    }

                    // Moves the rectangle up by the current scroll so it lines up with the touch
                    // coordinates.
                    mContentViewRect.offset(0, -mScrollTop);
                    mHit = mContentViewRect.contains((int) event.getX(), (int) event.getY());
                }
                // super still runs on press to set up its drag tracking, but the press is
                // intercepted only if it hit the content area.
                if (super.onInterceptTouchEvent(event)) {
                    return mHit;
                } else {
                    return false;
                }
            case MotionEvent.ACTION_MOVE:
                // A drag that began outside the content area is never intercepted, leaving it to
                // the child views.
                if (mHit) {
                    if (super.onInterceptTouchEvent(event)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Falls through to default so super also sees the end of the gesture after the hit
                // flag is reset.
                mHit = false;
            default:
                return super.onInterceptTouchEvent(event);
        }
    }

    public void setContentViewId(int contentViewId) {
        mContentView = findViewById(contentViewId);
    }

    public void setFloatingHeaderViewId(int floatingHeaderViewId) {
        mFloatingHeaderView = findViewById(floatingHeaderViewId);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        mScrollTop = t;

        for (final Callbacks c : mCallbacks) {
            // Callbacks get the change, not the position: scrolling from 120 to 150 reports deltaY
            // 30.
            c.onScrollChanged(l - oldl, t - oldt);
        }
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void addCallbacks(Callbacks callbacks) {
        // The same callbacks object, by equals, is registered only once.
        if (!mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    public interface Callbacks {

        /**
         * Appelé quand le scroll de la vue change.
         */
        void onScrollChanged(int deltaX, int deltaY);
    }
}
