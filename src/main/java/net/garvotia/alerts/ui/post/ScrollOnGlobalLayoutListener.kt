/*
 * Acts once after layout: when view has a nonzero height it unregisters itself and posts a smooth
 * scroll of the fragment's scrollView to the view's top or bottom. Set view and fragment before
 * registering.
 */
package net.garvotia.alerts.ui.post

import android.view.View
import android.view.ViewTreeObserver

class ScrollOnGlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {
    lateinit var view: View
    lateinit var fragment: TrafficPostBottomSheetDialogFragment
    var toTop: Boolean = false

    override fun onGlobalLayout() {
        if (view.height == 0) return
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        view.post { fragment.scrollView.smoothScrollTo(0, if (toTop) view.top else view.bottom) }
    }
}
