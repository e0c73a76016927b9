/*
 * Text view that paints a drawable from the dtvDrawable attribute at its top-left corner as a
 * dtvDrawableSize square. It shifts the text right with left padding to make room for the
 * drawable.
 */
package net.garvotia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;

import net.garvotia.R;

public class DrawableTextView extends AppCompatTextView {

    private final Drawable mLeftDrawable;

    public DrawableTextView(Context context) {
        this(context, null);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView);
        mLeftDrawable = styles.getDrawable(R.styleable.DrawableTextView_dtvDrawable);
        final int drawableSize = styles.getDimensionPixelSize(R.styleable.DrawableTextView_dtvDrawableSize, 0);
        styles.recycle();

        mLeftDrawable.setBounds(0, 0, drawableSize, drawableSize);

        final int dimen = getCompoundDrawablePadding();
        // Left padding becomes the compound drawable padding plus the drawable's intrinsic width,
        // for example 8 + 24 = 32 px, and replaces any left padding from XML.
        setPadding(dimen + mLeftDrawable.getIntrinsicWidth(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after the text, at the canvas origin given by the bounds set in the constructor.
        mLeftDrawable.draw(canvas);
    }
}
