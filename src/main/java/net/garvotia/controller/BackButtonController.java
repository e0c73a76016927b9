/*
 * Lazily created singleton that keeps a list of back-press listeners and calls each one, in
 * registration order, when notifyOnBackPressed is invoked.
 */
package net.garvotia.controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackButtonController {

    private static BackButtonController sInstance;

    /**
     * The copy-on-write list lets a listener remove itself inside onBackPressed without disturbing
     * the loop, which iterates over a snapshot.
     */
    private final List<OnBackPressedListener> mListeners = new CopyOnWriteArrayList<>();

    public static BackButtonController getInstance() {
        if (sInstance == null) {
            sInstance = new BackButtonController();
        }
        return sInstance;
    }

    private BackButtonController() {
    }

    public void addListener(OnBackPressedListener listener) {
        // Registering the same listener twice is ignored, so it is notified only once per back
        // press.
        if (mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
    }

    public void removeListener(OnBackPressedListener listener) {
        mListeners.remove(listener);
    }

    public void notifyOnBackPressed() {
       for (OnBackPressedListener listener: mListeners) {
           listener.onBackPressed();
       }
    }

    public boolean hasListeners() {
        return !mListeners.isEmpty();
    }

    public boolean hasListener(OnBackPressedListener listener) {
        return mListeners.contains(listener);
    }

    public interface OnBackPressedListener {
        void onBackPressed();
    }

}
