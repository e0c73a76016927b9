/*
 * Hides the fragment's loading view when invoked, but only if it was built with inForeground true.
 */
package net.garvotia.itineraries.ui

import android.view.View

internal class ItinerariesFragmentHideLoadingView(
    private val inForeground: Boolean,
    private val fragment: ItinerariesFragment
) : () -> Unit {

    override fun invoke() {
        if (inForeground) {
            fragment.loadingView.visibility = View.GONE
        }
    }
}
