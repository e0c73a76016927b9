/*
 * Text view that styles error messages as a title and an optional subtitle, split at the first
 * newline. Two text appearance resource ids come from attributes. setText wraps incoming text in
 * spans that use them, and a line height span enlarges the space below the title line.
 */
package net.garvotia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import net.garvotia.R;

public class ErrorMessageTextView extends AppCompatTextView {

    private int mTextAppearance;
    private int mSubTitleTextAppearance;

    /**
     * This constructor skips init, so both appearance ids stay 0.
     */
    public ErrorMessageTextView(Context context) {
        super(context);
    }

    public ErrorMessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ErrorMessageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.ErrorMessageTextView, defStyle, 0);
        mTextAppearance = styles.getResourceId(R.styleable.ErrorMessageTextView_emTextAppearance, 0);
        mSubTitleTextAppearance = styles.getResourceId(R.styleable.ErrorMessageTextView_emSubtitleTextAppearance, 0);
        styles.recycle();

        // The superclass constructor applies XML text before the appearance ids are read, so the
        // text is set again to build its spans with the loaded ids.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Empty or null text is passed through unstyled.
        if (!TextUtils.isEmpty(text)) {
            String textStr = text.toString();
            int idx = textStr.indexOf("\n");
            if (idx >= 0) {
                final Spannable spannable = new SpannableString(textStr);
                spannable.setSpan(new TextAppearanceSpan(getContext(), mTextAppearance), 0, idx, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The title span ends before the newline, so only the title's line gets the taller
                // descent.
                spannable.setSpan(new ExtraLineHeightSpan(), 0, idx, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // The subtitle starts right after the newline. Example: "Err\nXmsg" styles "Err"
                // and "Xmsg".
                spannable.setSpan(new TextAppearanceSpan(getContext(), mSubTitleTextAppearance), idx + 1, textStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = spannable;
            } else {
                final Spannable spannable = new SpannableString(textStr);
                // Without a newline, the whole text uses the title appearance.
                spannable.setSpan(new TextAppearanceSpan(getContext(), mTextAppearance), 0, textStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                text = spannable;
            }
        }
        super.setText(text, type);
    }

    public static class ExtraLineHeightSpan implements LineHeightSpan.WithDensity {
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            // Nothing to do on this one
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm, TextPaint textPaint) {
            // Only this density-aware overload changes the metrics; a descent of 10 becomes 40,
            // which adds space below the title.
            fm.bottom *= 4.0F;
            fm.descent *= 4.0F;
        }
    }

}
