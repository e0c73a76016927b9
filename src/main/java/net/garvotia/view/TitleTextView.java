/*
 * A text view that styles its text as a title and a body: text before the first newline gets the
 * title appearance plus a span that enlarges the space below that line, text after the newline
 * gets the regular appearance, and text with no newline is styled entirely as title. Both
 * appearance resource ids are read in init, which then re-applies the current text so it is
 * restyled with them.
 */
package net.garvotia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import net.garvotia.R;

public class TitleTextView extends AppCompatTextView {

    private int mTextAppearance;
    private int mTitleTextAppearance;

    /**
     * This constructor skips init, so both appearance ids stay 0.
     */
    public TitleTextView(final Context context) {
	super(context);
    }

    public TitleTextView(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	init(context, attrs, 0);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
	super(context, attrs, defStyleAttr);
	init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
	final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleTextView, defStyleAttr, 0);
	mTextAppearance = a.getResourceId(R.styleable.TitleTextView_android_textAppearance, 0);
	mTitleTextAppearance = a.getResourceId(R.styleable.TitleTextView_titleTextAppearance, 0);
	a.recycle();

	// Text set while the superclass was being constructed was styled before the ids were read, so
	// it is passed through setText again.
	setText(getText());
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
	CharSequence newText = text;

	if (!TextUtils.isEmpty(text)) {
	    final String textValue = text.toString();
	    final int separatorPos = textValue.indexOf("\n");

	    if (separatorPos >= 0) {
		final SpannableString spannableString = new SpannableString(textValue);
		spannableString.setSpan(new TextAppearanceSpan(getContext(), mTitleTextAppearance), 0, separatorPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ExtraLineHeightSpan(), 0, separatorPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		// The body style starts right after the first newline, when any text follows it.
		if (separatorPos + 1 < textValue.length()) {
		    spannableString.setSpan(new TextAppearanceSpan(getContext(), mTextAppearance), separatorPos + 1, textValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		newText = spannableString;
	    } else {
		final SpannableString spannableString = new SpannableString(textValue);
		spannableString.setSpan(new TextAppearanceSpan(getContext(), mTitleTextAppearance), 0, textValue.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		newText = spannableString;
	    }
	}

	super.setText(newText, type);
    }

    /**
     * Only the overload that takes a paint changes metrics; the one without a paint leaves them as
     * they are.
     */
    public static class ExtraLineHeightSpan implements LineHeightSpan.WithDensity {
	@Override
	public void chooseHeight(final CharSequence text, final int start, final int end, final int spanstartv, final int lineHeight, final Paint.FontMetricsInt fm) {
	}

	@Override
	public void chooseHeight(final CharSequence text, final int start, final int end, final int spanstartv, final int lineHeight, final Paint.FontMetricsInt fm, final TextPaint paint) {
	    // Doubling bottom and descent lowers the next line, leaving a gap under the title.
	    fm.bottom *= 2;
	    fm.descent *= 2;
	}
    }

}
