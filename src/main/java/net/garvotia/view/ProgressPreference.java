/*
 * Contract for a preference that can swap its summary for a progress indicator, with an optional
 * cancel button and a temporary title.
 */
package net.garvotia.view;

/**
 * Interface définissant une preference avec progression
 */
public interface ProgressPreference {
    void setProgressTitle(int resId);

    void showProgress(boolean cancelable);

    void showProgress(int progress, boolean cancelable);

    void hideProgress();

    void setEnabled(boolean enabled);

    void setTitle(int title);
}
