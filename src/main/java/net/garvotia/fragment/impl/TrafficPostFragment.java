/*
 * Wraps a single text input for a traffic post: every edit is forwarded as the full current text
 * to the host activity through LiveNewsPostCallback, and any error shown on the field is cleared.
 * The host must implement that callback, and it can call notifyError to shake the field and show a
 * text-size error message. notifyError works only after onViewCreated has found the input layout.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import net.garvotia.R;

public class TrafficPostFragment extends Fragment {

    public interface LiveNewsPostCallback {
        void onContentChanged(CharSequence s);
    }

    private LiveNewsPostCallback mLiveNewsPostCallback;
    private TextInputLayout mInputLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement LiveNewsPostCallback.
        mLiveNewsPostCallback = (LiveNewsPostCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_traffic_post, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInputLayout = (TextInputLayout) view.findViewById(R.id.postInputLayout);
        TextView textView = (TextView) view.findViewById(R.id.postInput);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the whole text on each change, not just the changed part, so the host
                // always holds the latest content.
                mLiveNewsPostCallback.onContentChanged(s);
                // Editing removes an error left by notifyError, so the message stays only until
                // the user types.
                mInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Needs the view to exist, since mInputLayout is set only in onViewCreated and is null before
     * that.
     */
    public void notifyError() {
        final Animation animShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        mInputLayout.startAnimation(animShake);
        mInputLayout.setError(getString(R.string.ui_liveNewsPost_textSizeError));
    }

}
