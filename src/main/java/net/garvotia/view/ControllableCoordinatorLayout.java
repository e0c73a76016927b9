/*
 * Keeps touches in the lower content area from being intercepted, depending on how far the app bar
 * has scrolled. After inflation it listens to the offset of the first AppBarLayout child and finds
 * the view with id header. On each ACTION_DOWN it compares the touch's y with a limit built from
 * its own height, that offset and the header height.
 */
package net.garvotia.view;

import android.content.Context;
import com.google.android.material.appbar.AppBarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.garvotia.R;

public class ControllableCoordinatorLayout extends CoordinatorLayout {

    private int mOffset;
    final AppBarLayout.OnOffsetChangedListener mOnOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Latest offset reported by the app bar; it stays 0 until one is reported, or when
            // there is no app bar.
            mOffset = verticalOffset;
        }
    };
    private View mHeader;

    public ControllableCoordinatorLayout(Context context) {
        super(context);
    }

    public ControllableCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
            final int childCount = getChildCount();
            AppBarLayout appBarLayout = null;
            for (int i = 0; i < childCount && appBarLayout == null; i++) {
                final View child =getChildAt(i);
                if (child instanceof AppBarLayout) {
                    appBarLayout = (AppBarLayout) child;
                }
            }

            if(appBarLayout != null) {
                appBarLayout.addOnOffsetChangedListener(mOnOffsetChangedListener);
            }
            mHeader = findViewById(R.id.header);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

            final int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    int headerHeight = (mHeader == null ? 0 : mHeader.getHeight());
                    final int topLimit = getHeight() + mOffset - headerHeight;
                    // Example: a height of 1000, an offset of -200 and a header of 100 give a
                    // limit of 700. A touch at y = 500 stops this layout and its ancestors from
                    // intercepting the rest of the gesture, while a touch at y = 800 allows it.
                    requestDisallowInterceptTouchEvent(ev.getY() < topLimit);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Cleared when the gesture ends, so the next gesture starts without the
                    // request.
                    requestDisallowInterceptTouchEvent(false);
                    break;
            }

        // Handle the touch event as normal
        return super.onInterceptTouchEvent(ev);
    }

}
