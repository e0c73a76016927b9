package net.garvotia.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.garvotia.utils.LogUtil;

public class TagLinearLayout extends LinearLayout {

    private static final String TAG = LogUtil.makeLogTag(TagLinearLayout.class);

    public TagLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public TagLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TagLinearLayout(final Context context) {
        super(context);
    }


    /**
     * Reads the width only once the main looper has run the pending layout pass.
     */
    public void postRequestChildLayout() {
        // Defer to the main looper so the measured width is available.
        new Handler(Looper.getMainLooper()).post(this::requestChildLayout);
    }

    public void requestChildLayout() {
        int maxWidth = getMeasuredWidth();
        final int childCount = getChildCount();

        List<TagTextView> drawnTags = new ArrayList<>();

        // get drawn tags
        int minWidth = 0;
        for (int i=0; i<childCount; i++) {
            final View view = getChildAt(i);
            if (view instanceof TagTextView) {
                final TagTextView tagTextView = (TagTextView) view;
                // Limits from a previous pass are cleared first, including for gone tags, so they
                // start unconstrained.
                tagTextView.setMaxWidth(Integer.MAX_VALUE);
                if (view.getVisibility() != GONE) {
                    drawnTags.add(tagTextView);
                    minWidth += tagTextView.getMinTagWidth() + ((LayoutParams) view.getLayoutParams()).leftMargin + ((LayoutParams) view.getLayoutParams()).rightMargin;
                }
            }
        }

        // Only shrinks tags when the sum of their minimal widths plus margins overflows the
        // layout.
        if (minWidth > maxWidth) {
            // Too many tags for the width
            final int averageTagWidth = Math.round(maxWidth / (float) drawnTags.size());
            // For every tag that has a 'width' < averageTagWidth, resize it to its real size.
            // As the next tags have more available space, they will take their whole space too.
            Iterator<TagTextView> drawnTagsIterator = drawnTags.iterator();
            while(drawnTagsIterator.hasNext()) {
                final TagTextView tagTextView = drawnTagsIterator.next();
                final int width = tagTextView.getMinTagWidth();
                if (width < averageTagWidth) {
                    // Narrow enough: keep its own width and give the rest to the other tags.
                    maxWidth -= width;
                    drawnTagsIterator.remove();
                }
            }
            // If every tag was narrower than the average, the list is empty and the division gives
            // infinity or NaN, though no tag is left to limit.
            final int newAverageTagWidth = Math.round(maxWidth / (float) drawnTags.size());
            // Limit every remaining tag to the new average tag width.
            for (TagTextView tagTextView : drawnTags) {
                tagTextView.setMaxWidth(newAverageTagWidth);
            }
        }
    }
}
