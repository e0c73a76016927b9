/*
 * A ViewPager whose paging can be switched off: with mSwipeable false it refuses touch, intercept
 * and key events, and even when swipeable it handles touches itself only while the first page is
 * shown.
 */
package net.garvotia.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class MapViewPager extends ViewPager {

    private boolean mSwipeable = true;

    public MapViewPager(Context context) {
        super(context);
    }

    public MapViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean isSwipeable) {
        mSwipeable = isSwipeable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuit order means super sees the event only when swipeable and on page 0.
        return mSwipeable && (getCurrentItem() == 0) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSwipeable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return mSwipeable && super.executeKeyEvent(event);
    }
}
