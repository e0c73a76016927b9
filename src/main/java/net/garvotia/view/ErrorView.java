/*
 * Vertical, horizontally centered panel that inflates the view_error layout into itself and shows
 * a message with an optional retry button. The button runs whatever callback setRetryCallback last
 * stored, and setting a null callback hides it.
 */
package net.garvotia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.garvotia.R;

public class ErrorView extends LinearLayout {

    private TextView mMessageTextView;
    private Button mActionButton;
    private Runnable mRetryCallback;

    public ErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        inflate(context, R.layout.view_error, this);
        mMessageTextView = (TextView) findViewById(R.id.errorView_title);
        mActionButton = (Button) findViewById(R.id.errorView_action);

        // The callback is read at click time, so later calls to setRetryCallback take effect
        // without registering the listener again.
        mActionButton.setOnClickListener(v -> {
            if(mRetryCallback != null) {
                mRetryCallback.run();
            }
        });
    }

    public void setError(CharSequence error) {
        mMessageTextView.setText(error);
    }

    public void setError(int resId) {
        mMessageTextView.setText(resId);
    }

    public void setRetryCallback(Runnable retryCallback) {
        mRetryCallback = retryCallback;
        setRetryVisible(retryCallback != null);
    }

    /**
     * Can show the button independently of the callback; a click with no callback stored does
     * nothing.
     */
    public void setRetryVisible(boolean visible) {
        mActionButton.setVisibility(visible ? VISIBLE : GONE);
    }

}
