/*
 * Preference row whose layout holds a summary, a progress bar and a cancel button, switched by the
 * ProgressPreference calls. The requested visibilities, progress value and cancel listener are
 * kept in fields and reapplied each time onBindViewHolder finds the views, so calls made before
 * binding or across rebinds still take effect. The normal title is remembered separately so a
 * temporary progress title can be undone.
 */
package net.garvotia.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import net.garvotia.R;

/**
 * Une preference contenant une barre de progression.
 */
public class ProgressPreferenceCompat extends Preference implements ProgressPreference {

    /**
     * Views found in onBindViewHolder; null until the first bind.
     */
    private View mSummary;
    private ProgressBar mProgressBar;
    private View mCancelButton;
    private View.OnClickListener mCancelClickListener;
    /**
     * Normal title, kept apart from any progress title shown through super.setTitle.
     */
    private CharSequence mTitle;

    /**
     * Pending view state; the defaults show the summary and hide the progress bar and cancel
     * button.
     */
    private int mProgressVisibility = View.GONE;
    private int mSummaryVisibility = View.VISIBLE;
    private int mCancelVisibility = View.GONE;
    private int mProgressValue;

    public ProgressPreferenceCompat(Context context) {
        super(context);
        init();
    }

    public ProgressPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressPreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressPreferenceCompat(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        // Captures the title read from attributes before any setter runs.
        mTitle = getTitle();
        setLayoutResource(R.layout.custom_preference_progress);
    }

    /**
     * Défini un listener sur le clic du bouton Annuler.
     *
     * @param cancelClickListener le listener.
     */
    public void setCancelClickListener(View.OnClickListener cancelClickListener) {
        // Applied at once if the views are bound, otherwise by onBindViewHolder.
        this.mCancelClickListener = cancelClickListener;
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(mCancelClickListener);
        }
    }

    /**
     * Récupére les références aux vues.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mSummary = holder.findViewById(android.R.id.summary);
        mProgressBar = (ProgressBar) holder.findViewById(android.R.id.progress);
        mCancelButton = holder.findViewById(android.R.id.button1);

        if (mCancelClickListener != null) {
            mCancelButton.setOnClickListener(mCancelClickListener);
        }

        invalidateViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle(final CharSequence title) {
        super.setTitle(title);
        mTitle = title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle(int titleResId) {
        super.setTitle(titleResId);
        mTitle = getContext().getString(titleResId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProgressTitle(int titleResId) {
        // A resource id of 0 restores the remembered title; any other id is shown through
        // super.setTitle so mTitle keeps the normal title.
        if (titleResId == 0) {
            super.setTitle(mTitle);
        } else {
            super.setTitle(getContext().getString(titleResId));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showProgress(boolean cancelable) {
        showProgress(0, cancelable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showProgress(final int progress, boolean cancelable) {
        // Selection is disabled while progress shows; the summary is hidden and the cancel button
        // shows only when cancelable.
        setSelectable(false);
        mSummaryVisibility = View.GONE;
        mProgressVisibility = View.VISIBLE;
        mCancelVisibility = cancelable ? View.VISIBLE : View.GONE;
        mProgressValue = progress;

        invalidateViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void hideProgress() {
        // Restores the normal title and selection, then resets progress to 0.
        setProgressTitle(0);
        setSelectable(true);
        mSummaryVisibility = View.VISIBLE;
        mProgressVisibility = View.GONE;
        mCancelVisibility = View.GONE;
        mProgressValue = 0;

        invalidateViews();
    }

    /**
     * Met à jour l'état des vues.
     */
    private void invalidateViews() {
        // Does nothing until bound; a progress of 0 shows the bar as indeterminate, any other
        // value as a fixed level.
        if (mSummary == null || mProgressBar == null || mCancelButton == null) {
            return;
        }

        mSummary.setVisibility(mSummaryVisibility);
        mCancelButton.setVisibility(mCancelVisibility);
        mProgressBar.setVisibility(mProgressVisibility);
        mProgressBar.setProgress(mProgressValue);
        mProgressBar.setIndeterminate(mProgressValue == 0);
    }
}
