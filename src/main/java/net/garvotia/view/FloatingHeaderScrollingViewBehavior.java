/*
 * App bar behavior whose drag callback always allows dragging, so touches on the app bar itself
 * can scroll it.
 */
package net.garvotia.view;

import android.content.Context;
import com.google.android.material.appbar.AppBarLayout;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class FloatingHeaderScrollingViewBehavior extends AppBarLayout.Behavior {

    public FloatingHeaderScrollingViewBehavior() {
        super();
    }

    public FloatingHeaderScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only this attribute constructor installs the callback; the no-argument one keeps the
        // default drag rules.
        setDragCallback(new DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return true;
            }
        });
    }

}
