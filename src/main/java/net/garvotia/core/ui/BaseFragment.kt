/*
 * Base for fragments whose layout has a view with id toolbar. Once the view is created, that view
 * becomes the fragment's toolbar and hosts its options menu. When it is a SearchBarView, its
 * search field opens a place picker and its user icon opens the About dialog. The picker's result
 * returns through searchResultLauncher, which splits it into equipment results and plain place
 * results, each sent to an overridable hook that by default opens a matching screen.
 */
package net.garvotia.core.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import kit.mapp.view.OnboardingTooltip
import kit.mapp.view.SearchBarView
import net.garvotia.R
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.domain.StateHelper
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.data.model.Equipment.Type.TYPE_BIKE
import net.garvotia.equipments.data.model.Equipment.Type.TYPE_PARK
import net.garvotia.equipments.data.model.Equipment.Type.TYPE_STOP
import net.garvotia.equipments.ui.EquipmentActivity
import net.garvotia.home.ui.AboutDialogFragment
import net.garvotia.itineraries.ui.GoToActivity
import net.garvotia.search.data.model.Place
import net.garvotia.search.ui.PlaceFinderActivity
import net.garvotia.stations.ui.StationActivity

abstract class BaseFragment : Fragment {

    constructor() : super()
    constructor(layout: Int) : super(layout)

    var toolbar: Toolbar? = null

    /**
     * This is a field initializer, so the launcher is registered before the fragment is created,
     * as the Activity Result API requires. A result without a place yields null and is ignored.
     */
    val searchResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val place = PlaceFinderActivity.getPlace(it.data)
            if (place != null) {
                when (place.type) {
                    // Stop, bike and park places are looked up as stored equipment by their id and
                    // the mapped type. If no record is found, nothing happens. Place types not
                    // listed here or below are ignored.
                    Place.Type.STOP, Place.Type.BIKE, Place.Type.PARK -> {
                        val equipmentType = when (place.type) {
                            Place.Type.STOP -> TYPE_STOP
                            Place.Type.BIKE -> TYPE_BIKE
                            Place.Type.PARK -> TYPE_PARK
                            else -> throw IllegalStateException()
                        }
                        EquipmentsDatabaseGateway().getById(id = place.id, type = equipmentType)
                            ?.let { equipment -> onEquipmentSearchResult(equipment) }
                    }
                    Place.Type.HISTORY,
                    Place.Type.FAVORITE,
                    Place.Type.ADDRESS,
                    Place.Type.EVENT -> onPlaceSearchResult(place)
                    else -> Unit
                }
            }
        }

    /**
     * The default hook opens directions using the place's name and coordinates. Subclasses may
     * override it.
     */
    open fun onPlaceSearchResult(place: Place) {
        startActivity(GoToActivity.create(requireContext(), place.name, place.latitude, place.longitude))
    }

    /**
     * Stops open the station screen; every other equipment type opens the generic equipment
     * screen.
     */
    open fun onEquipmentSearchResult(equipment: Equipment) {
        startActivity(
            when (equipment.type) {
                TYPE_STOP -> StationActivity.create(requireContext(), equipment)
                else -> EquipmentActivity.create(requireContext(), equipment)
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initSearchBarView(view)
    }

    private fun initSearchBarView(view: View) {
        // This does nothing when the layout has no R.id.toolbar view. A view that is neither a
        // SearchBarView nor a Toolbar leaves toolbar null.
        view.findViewById<View?>(R.id.toolbar)?.also { searchBarView ->
            toolbar = when (searchBarView) {
                is SearchBarView -> {
                    searchBarView.onOnUserMenuClickListener = object : SearchBarView.OnUserMenuClickListener {
                        override fun onUserMenuClick() {
                            AboutDialogFragment().show(childFragmentManager, "AboutDialogFragment")
                        }
                    }
                    searchBarView.onSearchViewClickListener = object : SearchBarView.OnSearchViewClickListener {
                        override fun onSearchClick() {
                            val intent = PlaceFinderActivity.create(requireContext(), false, false)
                            searchResultLauncher.launch(intent)
                        }
                    }
                    searchBarView.toolbar
                }
                is MaterialToolbar -> searchBarView as? Toolbar
                else -> searchBarView as? Toolbar
            }

            // The menu is built into the toolbar's own menu rather than an activity action bar, so
            // setHasOptionsMenu(true) must be called before the view is created. Item clicks are
            // routed back to onOptionsItemSelected.
            if (hasOptionsMenu() && toolbar != null) {
                onCreateOptionsMenu(toolbar!!.menu, requireActivity().menuInflater)
                onPrepareOptionsMenu(toolbar!!.menu)
                toolbar!!.setOnMenuItemClickListener { item ->
                    onOptionsItemSelected(item)
                }
            }

            displayAboutMenuOnboarding(searchBarView)
        }
    }

    /**
     * findViewById also matches the view itself, so this checks whether the toolbar view is an
     * AccountSearchBarView. The flag is stored before the tooltip is shown, so the tooltip is
     * offered only once while that flag stays set.
     */
    private fun displayAboutMenuOnboarding(view: View) {
        val accountSearchBarView = view.findViewById<View?>(R.id.toolbar) as? AccountSearchBarView
        if (accountSearchBarView != null) {
            val stateHelper = StateHelper(requireContext())
            if (!stateHelper.isAboutOnboardingShown()) {
                stateHelper.setAboutOnboardingShown(true)
                val userView = accountSearchBarView.userView
                OnboardingTooltip(requireActivity()).show(userView, R.string.ui_onboarding_about_tooltip)
            }
        }
    }

    /**
     * This only re-runs onPrepareOptionsMenu on the existing toolbar menu. Items are not inflated
     * again, and nothing happens when there is no toolbar.
     */
    fun invalidateOptionMenu() {
        toolbar?.also {
            onPrepareOptionsMenu(it.menu)
        }
    }
}
