/*
 * A switch-styled checkbox preference that can temporarily replace its summary and switch with a
 * progress bar and an optional cancel button. Callers drive it through showProgress and
 * hideProgress, which record the wanted visibilities and progress value in fields. invalidateViews
 * copies those fields onto the views found in the latest onBindViewHolder, so state set before
 * binding is applied once the row is bound. mTitle keeps the normal title so a progress title can
 * be shown and later restored.
 */
package net.garvotia.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import net.garvotia.R;

public class SwitchProgressPreferenceCompat extends CheckBoxPreference implements ProgressPreference {

    /**
     * Normal title, kept in step by both setTitle overrides and restored by setProgressTitle(0).
     */
    private CharSequence mTitle;
    private View mSummary;
    private View mCancelButton;
    private View.OnClickListener mCancelClickListener;
    private View mWidget;
    private ProgressBar mProgressBar;

    /**
     * Zero makes the bar indeterminate; any other value is passed to setProgress.
     */
    private int mProgressValue;

    /**
     * Pending visibilities; the defaults match the idle state that hideProgress restores.
     */
    private int mProgressVisibility = View.GONE;
    private int mSummaryVisibility = View.VISIBLE;
    private int mCancelVisibility = View.GONE;
    private int mWidgetVisibility = View.VISIBLE;

    public SwitchProgressPreferenceCompat(final Context context) {
        super(context);
        init();
    }

    public SwitchProgressPreferenceCompat(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchProgressPreferenceCompat(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwitchProgressPreferenceCompat(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        mTitle = getTitle();
        setLayoutResource(R.layout.custom_preference_progress);
        setWidgetLayoutResource(R.layout.custom_preference_widget_switch);
    }

    /**
     * Stores the listener so a later bind can attach it, and attaches it now if a row is already
     * bound.
     */
    public void setCancelClickListener(final View.OnClickListener onClickListener) {
        mCancelClickListener = onClickListener;
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(mCancelClickListener);
        }
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // References are refreshed on every bind because the preference may be bound to a
        // different row view each time.
        mSummary = holder.findViewById(android.R.id.summary);
        mProgressBar = (ProgressBar) holder.findViewById(android.R.id.progress);
        mWidget = holder.findViewById(android.R.id.checkbox);
        mCancelButton = holder.findViewById(android.R.id.button1);
        if (mCancelClickListener != null) {
            mCancelButton.setOnClickListener(mCancelClickListener);
        }

        // Reapplies the stored progress state to the newly bound views.
        invalidateViews();
    }

    @Override
    public void setTitle(final CharSequence title) {
        super.setTitle(title);
        mTitle = title;
    }

    @Override
    public void setTitle(final int titleResId) {
        super.setTitle(titleResId);
        mTitle = getContext().getString(titleResId);
    }

    @Override
    public void setProgressTitle(final int titleResId) {
        // Zero restores the saved normal title; calling super.setTitle here leaves mTitle
        // untouched so the normal title survives the progress title.
        if (titleResId == 0) {
            super.setTitle(mTitle);
        } else {
            super.setTitle(getContext().getString(titleResId));
        }
    }

    @Override
    public void showProgress(final boolean showCancelButton) {
        // A max of 0 makes the bar indeterminate in invalidateViews.
        showProgress(0, showCancelButton);
    }

    @Override
    public void showProgress(final int max, final boolean showCancelButton) {
        // Rows are not clickable while progress shows; hideProgress re-enables them.
        setSelectable(false);

        mSummaryVisibility = View.GONE;
        mProgressVisibility = View.VISIBLE;
        mCancelVisibility = (showCancelButton ? View.VISIBLE : View.GONE);
        mWidgetVisibility = View.GONE;
        // The argument becomes the current progress, not the bar's maximum: showProgress(40, true)
        // calls setProgress(40) on a determinate bar.
        mProgressValue = max;

        invalidateViews();
    }

    @Override
    public void hideProgress() {
        setProgressTitle(0);
        setSelectable(true);

        mSummaryVisibility = View.VISIBLE;
        mProgressVisibility = View.GONE;
        mCancelVisibility = View.GONE;
        mWidgetVisibility = View.VISIBLE;
        mProgressValue = 0;

        invalidateViews();
    }

    private void invalidateViews() {
        // Before the first bind these are null, so only the fields change and the next bind
        // applies them.
        if (mSummary == null || mProgressBar == null || mWidget == null) {
            return;
        }

        mSummary.setVisibility(mSummaryVisibility);
        mCancelButton.setVisibility(mCancelVisibility);
        mWidget.setVisibility(mWidgetVisibility);
        mProgressBar.setVisibility(mProgressVisibility);
        mProgressBar.setProgress(mProgressValue);
        mProgressBar.setIndeterminate(mProgressValue == 0);
    }
}
