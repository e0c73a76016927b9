// Stands in for StickyHeaders of the sticky-layoutmanager library (not served by the registry): the two interfaces an adapter implements.
package com.jay.widget;

import android.view.View;

/** An adapter whose items at some positions are headers that stick to the top of the list. */
public interface StickyHeaders {

    boolean isStickyHeader(int position);

    /** Lets the adapter prepare a header view while it sticks, and restore it after. */
    interface ViewSetup {

        void setupStickyHeaderView(View stickyHeader);

        void teardownStickyHeaderView(View stickyHeader);
    }
}
