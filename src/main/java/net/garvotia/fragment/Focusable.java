package net.garvotia.fragment;

/**
 * Callbacks for becoming the active component and for ceasing to be it.
 */
public interface Focusable {

    void onFocus();

    void onBlur();
}
