/*
 * A bottom sheet that walks through picking a route, then a direction, then a stop, one per page
 * of a ViewPager. Each pick is stored, mirrored into PostAlertEntityController, handed to the next
 * page's fragment, and the pager advances. Picking a stop, or a null route or direction, ends the
 * flow. The picks gathered so far go to targetFragment through Callback and the sheet is
 * dismissed. Tag clicks and clears from the controller move the pager back to the matching page.
 */
package net.garvotia.alerts.ui.post

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import net.garvotia.R
import net.garvotia.alerts.domain.PostAlertEntityController
import net.garvotia.core.ui.BaseFragment
import net.garvotia.directions.data.model.Direction
import net.garvotia.home.ui.SectionPagerAdapter
import net.garvotia.routes.data.model.Route
import net.garvotia.stops.data.model.Stop

class TrafficTargetSelectionDialogFragment : BottomSheetDialogFragment(),
    RouteTargetFragment.Callback,
    DirectionTargetFragment.Callback,
    StopTargetFragment.Callback,
    PostAlertEntityController.OnTagClickListener {

    /**
     * Later picks may be null when the flow ends early, for example a null route sends null route,
     * direction and stop.
     */
    interface Callback {
        fun onMoreStopSelected(route: Route?, direction: Direction?, stop: Stop?)
    }

    private var route: Route? = null

    private var direction: Direction? = null

    private var stop: Stop? = null

    private lateinit var bottomSheet: FrameLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>

    private lateinit var postAlertEntityController: PostAlertEntityController

    private lateinit var viewPager: ViewPager
    private lateinit var adapter: SectionPagerAdapter

    /**
     * The order sets the page indices 0, 1, 2 that getFragment and currentItem use below.
     */
    private val classes: List<Class<out BaseFragment>> = listOf(
        RouteTargetFragment::class.java,
        DirectionTargetFragment::class.java,
        StopTargetFragment::class.java,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before the view exists so that onViewCreated can attach it. childFragmentManager
        // makes the pages nested fragments of this sheet.
        adapter = SectionPagerAdapter(requireActivity(), childFragmentManager).apply {
            setFragmentClasses(classes)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The sheet's FrameLayout can only be looked up once the dialog is showing, so the
        // behavior is fetched here.
        bottomSheetDialog.setOnShowListener {
            bottomSheet = (dialog as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)

            onBottomSheetBehaviorReady(bottomSheetBehavior)
        }

        return bottomSheetDialog
    }

    private fun onBottomSheetBehaviorReady(bottomSheetBehavior: BottomSheetBehavior<*>) {
        // Not hideable means dragging the sheet down cannot hide it.
        bottomSheetBehavior.isHideable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.dialog_tag_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every selection and clear handler uses this lateinit controller, so none of them may run
        // before the view is created.
        postAlertEntityController = PostAlertEntityController(this, view, savedInstanceState)

        viewPager = view.findViewById(R.id.viewPager)
        viewPager.adapter = adapter
        // Keeping all three pages alive lets getFragment(1) and getFragment(2) return live
        // fragments to receive setRoute and setDirection.
        viewPager.offscreenPageLimit = adapter.count
        viewPager.currentItem = 0
    }

    override fun onRouteSelected(route: Route?) {
        this.route = route
        postAlertEntityController.setRoute(route)
        if (route != null) {
            (adapter.getFragment(1) as? DirectionTargetFragment)?.setRoute(route)
            viewPager.currentItem = 1
        } else {
            (targetFragment as Callback).onMoreStopSelected(this.route, this.direction, this.stop)
            dismiss()
        }
    }

    override fun onDirectionSelected(direction: Direction?) {
        this.direction = direction
        postAlertEntityController.setDirection(direction)
        if (direction != null) {
            (adapter.getFragment(2) as? StopTargetFragment)?.setDirection(direction)
            viewPager.currentItem = 2
        } else {
            (targetFragment as Callback).onMoreStopSelected(this.route, this.direction, this.stop)
            dismiss()
        }
    }

    /**
     * A stop always ends the flow, whether it is null or not.
     */
    override fun onStopSelected(stop: Stop?) {
        this.stop = stop
        postAlertEntityController.setStop(stop)
        (targetFragment as Callback).onMoreStopSelected(this.route, this.direction, this.stop)
        dismiss()
    }

    /**
     * Clearing resets only the controller and returns to that step's page. The stored route field
     * keeps its value.
     */
    override fun onClearRoute() {
        postAlertEntityController.setRoute(null)
        viewPager.currentItem = 0
    }

    override fun onClearDirection() {
        postAlertEntityController.setDirection(null)
        viewPager.currentItem = 1
    }

    override fun onClearStop() {
        postAlertEntityController.setStop(null)
        viewPager.currentItem = 2
    }

    /**
     * Tapping a tag in the controller reopens that step's page without changing any selection.
     */
    override fun onRouteClick() {
        viewPager.currentItem = 0
    }

    override fun onDirectionClick() {
        viewPager.currentItem = 1
    }

    override fun onStopClick() {
        viewPager.currentItem = 2
    }
}
