/*
 * A text view that turns web addresses in its text into links and handles taps on them itself.
 * init switches on URL auto-linking, and setText removes the movement method after each change of
 * text. onTouchEvent maps a touch to a character offset to select or open the link under it.
 */
package net.garvotia.view;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Un TextView pour lequel le lien vers un site web est cliquable.
 */
public class LinkifyTextView extends AppCompatTextView {

    public LinkifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LinkifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinkifyTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.setAutoLinkMask(Linkify.WEB_URLS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final CharSequence text = this.getText();
        if (text instanceof Spannable) {
            final Spannable buffer = (Spannable) text;
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Converts touch coordinates into text layout coordinates by removing the padding
                // and adding the current scroll, so the line and offset lookups below find the
                // touched character.
                final int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
                final int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();

                final Layout layout = this.getLayout();
                final int line = layout.getLineForVertical(y);
                final int off = layout.getOffsetForHorizontal(line, x);

                final ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
                if (links.length != 0) {
                    // Press selects the link's text and release opens it; the press is consumed
                    // either way, so the release is delivered here too.
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(this);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }
                    return true;
                }
            }
        }

        // Touches away from a link are not consumed and super is not called, so they pass back to
        // the parent views.
        return false;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Drops the movement method that setting text can install, so link taps go only through
        // onTouchEvent above.
        setMovementMethod(null);
    }
}
