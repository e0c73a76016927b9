/*
 * Relays DatabaseService progress callbacks to a Listener, each paired with two ProgressPreference
 * views: the one tied to the running download mode and the other one. The preferences and the
 * listener are set through setters. registerListener then reads the binder's current mode to pick
 * the pair and registers one shared ProgressListener, which unregisterListener removes again.
 * onDownloadStart picks the pair again from its own mode. Setup success, delete success and cancel
 * all end in onCompleted.
 */
package net.garvotia.proxy;

import net.garvotia.service.DatabaseService;
import net.garvotia.view.ProgressPreference;

public class ProgressListenerProxy {

    /**
     * One instance serves every register and unregister call, so unregisterListener passes the
     * same object that was registered.
     */
    private final ProgressListener mProgressListener = new ProgressListener();

    private ProgressPreference mUpdatePreference;
    private ProgressPreference mSwitchModePreference;

    private Listener mListener;

    /**
     * @param updatePreference the updatePreference to set
     */
    public void setUpdatePreference(ProgressPreference updatePreference) {
        this.mUpdatePreference = updatePreference;
    }

    /**
     * @param switchModePreference the switchModePreference to set
     */
    public void setSwitchModePreference(ProgressPreference switchModePreference) {
        this.mSwitchModePreference = switchModePreference;
    }

    /**
     * @param mListener the mListener to set
     */
    public void setListener(Listener mListener) {
        this.mListener = mListener;
    }

    /**
     * Set both preferences before calling this: setDownloadMode copies the two references at this
     * moment. Later setter calls take effect only after the next onDownloadStart.
     */
    public void registerListener(DatabaseService.DatabaseServiceBinder binder) {
        int mode = binder.getCurrentDownloadMode();
        mProgressListener.setDownloadMode(mode);

        binder.registerProgressCallback(mProgressListener);
    }

    public void unregisterListener(DatabaseService.DatabaseServiceBinder binder) {
        binder.unregisterProgressCallback(mProgressListener);
    }

    public class ProgressListener implements net.garvotia.service.DatabaseService.ProgressListener {

        private ProgressPreference mEnabledView;
        private ProgressPreference mDisabledView;

        /**
         * Mode 2 makes the update preference the enabled one. Any other mode enables the
         * switch-mode preference and disables the update one.
         */
        public void setDownloadMode(int mode) {
            if (mode == 2) {
                mEnabledView = mUpdatePreference;
                mDisabledView = mSwitchModePreference;
            } else {
                mEnabledView = mSwitchModePreference;
                mDisabledView = mUpdatePreference;
            }
        }

        /**
         * Every callback dereferences mListener without a check, so setListener must run before
         * the listener is registered.
         */
        @Override
        public void onDownloadStart(int mode) {
            setDownloadMode(mode);
            mListener.onDownloadStart(mEnabledView, mDisabledView);
        }

        /**
         * Progress is passed through unchanged, with the pair chosen at the last mode selection.
         */
        @Override
        public void onDownloadProgress(int progress) {
            mListener.onDownloadProgress(mEnabledView, mDisabledView, progress);
        }

        @Override
        public void onDownloadSuccess() {
            // Ne rien faire ici, on attend d'être en situation de setup l'appli.
        }

        @Override
        public void onSetupStart() {
            mListener.onSetupStart(mEnabledView, mDisabledView);
        }

        @Override
        public void onSetupSuccess() {
            mListener.onCompleted(mEnabledView, mDisabledView);
        }

        @Override
        public void onDeleteStart() {
            mListener.onDeleteStart(mEnabledView, mDisabledView);
        }

        @Override
        public void onDeleteSuccess() {
            mListener.onCompleted(mEnabledView, mDisabledView);
        }

        @Override
        public void onError(Exception e) {
            mListener.onError(mEnabledView, mDisabledView, e);
        }

        /**
         * A cancel is reported the same way as a finished setup or delete.
         */
        @Override
        public void onCancel() {
            mListener.onCompleted(mEnabledView, mDisabledView);
        }

    }

    public interface Listener {

        public void onDownloadStart(ProgressPreference enabled,
                                    ProgressPreference disabled);

        public void onDownloadProgress(ProgressPreference enabled,
                                       ProgressPreference disabled,
                                       int progress);

        public void onError(ProgressPreference enabled,
                            ProgressPreference disabled,
                            Exception e);

        public void onSetupStart(ProgressPreference enabled,
                                 ProgressPreference disabled);

        public void onCompleted(ProgressPreference enabled,
                                ProgressPreference disabled);

        public void onDeleteStart(ProgressPreference enabled,
                                  ProgressPreference disabled);

    }
}
