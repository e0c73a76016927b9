/*
 * Base fragment for content shown inside a MapViewBaseActivity's sheet. Once its header view is
 * measured, the fragment reports the header's height to the activity as the sheet's peek height.
 * It then raises the header's elevation as a NestedScrollView or RecyclerView scrolls, and drops
 * it to zero at the top. Elevation grows by half a pixel per scrolled pixel, capped at the
 * header_elevation dimension. Scroll listeners are attached only on API 23 and later.
 */
package net.garvotia.core.ui

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.view.OneShotPreDrawListener
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import net.garvotia.R

open class MapViewBaseFragment : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val header = view.findViewById<View>(R.id.header)
        if (header != null) {
            // Runs once, just before the header's first draw, when its size is known.
            OneShotPreDrawListener.add(header) {
                // A zero-height header leaves the peek height unchanged.
                if (header.height > 0) {
                    setBottomSheetPeekHeight(header.measuredHeight)
                }

                val headerElevation = resources.getDimension(R.dimen.header_elevation)
                val scrollView = view.findViewById<NestedScrollView?>(R.id.scrollView)
                // View.setOnScrollChangeListener exists only from API 23, so older devices get no
                // elevation changes.
                val scrollListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                if (scrollView != null && !scrollListener) {
                    scrollView.setOnScrollChangeListener { _: View?, _: Int, scrollY: Int, _: Int, _: Int ->
                        if (scrollY == 0) {
                            header.elevation = 0f
                        } else {
                            // A scroll of 10 px gives 5 px elevation, never more than
                            // headerElevation.
                            header.elevation = (scrollY / 2f).coerceAtMost(headerElevation)
                        }
                    }
                }

                val listView = view.findViewById<View>(android.R.id.list)
                if (listView is RecyclerView && !scrollListener) {
                    listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)

                            // canScrollVertically(-1) is false at the top of the list, where the
                            // header lies flat.
                            if (recyclerView.canScrollVertically(-1)) {
                                header.elevation = (recyclerView.computeVerticalScrollOffset() / 2f).coerceAtMost(headerElevation)
                            } else {
                                header.elevation = 0f
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Ignored when the host activity is not a MapViewBaseActivity.
     */
    internal fun setBottomSheetPeekHeight(height: Int) {
        when (val activity = requireActivity()) {
            is MapViewBaseActivity -> activity.setPeekHeight(height)
        }
    }
}
