/*
 * Draws a divider drawable beneath attached RecyclerView children and reserves room for it below
 * every item. getItemOffsets adds the drawable's intrinsic height as bottom spacing. onDraw paints
 * the divider into that gap across the parent's width inside its padding.
 */
package net.garvotia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.garvotia.R;

/**
 * {@link RecyclerView.ItemDecoration} to add a filled drawable between items
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;

    public DividerItemDecoration(final Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.list_divider_inset);
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        drawVertical(c, parent);
    }

    private void drawVertical(final Canvas c, final RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Stops one short, so the last attached child gets no divider drawn even though space is
        // reserved for it.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: a child ending at 300 with an 8 px bottom margin and a 2 px divider gets
            // the divider from 308 to 310.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }
}
