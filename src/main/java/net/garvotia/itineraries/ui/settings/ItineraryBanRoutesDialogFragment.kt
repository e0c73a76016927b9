/*
 * Lets the user choose routes to exclude from an itinerary request and writes that choice back
 * when they apply it. The working selection lives in selectedRoutes. It is seeded from saved state
 * or from the request's current bans, copied into a Compose state list that drives the screen, and
 * saved again when the instance state is saved. A background load groups every stored route by
 * type and looks up suggested routes from the transit legs of the itineraries passed in. Apply
 * replaces the request's bans with the selection and dismisses the dialog.
 */
package net.garvotia.itineraries.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import net.garvotia.R
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.getAttrResourceId
import net.garvotia.core.ui.BottomSheetDialogWhenLargeFragment
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.itineraries.data.model.Itinerary
import net.garvotia.itineraries.data.model.ItineraryRequest
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route
import timber.log.Timber

class ItineraryBanRoutesDialogFragment : BaseItinerarySettingsDialogFragment() {

    override fun getTitleResId(): Int? = R.string.ui_itineraries_banRoutes
    override var positiveDialogButton: BottomSheetDialogWhenLargeFragment.DialogButton? =
        BottomSheetDialogWhenLargeFragment.DialogButton(R.string.ui_apply) { _, _ ->
            onPrimaryButtonClick()
        }
    override var negativeDialogButton: BottomSheetDialogWhenLargeFragment.DialogButton? = BottomSheetDialogWhenLargeFragment.DialogButton(R.string.ui_cancel) { _, _ ->
        onSecondaryButtonClick()
    }

    /**
     * Plain list that outlives composition, since onSaveInstanceState and onPrimaryButtonClick
     * read it. Every toggle must therefore update both this list and selectedBannedRoutes.
     */
    internal val selectedRoutes = mutableListOf<Route>()

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        // Because attachToRoot is true, inflate returns container itself with the layout added to
        // it, and onViewCreated then finds composeView inside that hierarchy.
        return layoutInflater.inflate(R.layout.dialog_compose, container, true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The list is wrapped in an ArrayList because the Bundle API only accepts that type for
        // Parcelable lists.
        outState.putParcelableArrayList(SELECTED_LIST, ArrayList(selectedRoutes))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val itineraries =
            BundleCompat.getParcelableArrayList(requireArguments(), EXTRA_ITINERARIES, Itinerary::class.java)
        val savedSelectedRoutes = savedInstanceState?.let {
            BundleCompat.getParcelableArrayList(it, SELECTED_LIST, Route::class.java)
        }
        // Saved state wins over the request, so toggles made but not yet applied survive
        // recreation. On a fresh open the dialog starts from the bans already on the request.
        selectedRoutes.addAll(savedSelectedRoutes ?: itineraryRequest.bannedRoutes)

        view.findViewById<ComposeView>(R.id.composeView).setContent {
            val suggestedRoutes = remember { mutableListOf<Route>() }
            val routes = remember { mutableStateOf(linkedMapOf<Int, List<Route>>()) }
            val selectedBannedRoutes = remember {
                mutableStateListOf<Route>().apply {
                    addAll(selectedRoutes)
                }
            }
            val isLoaded = remember { mutableStateOf(false) }

            LaunchedEffect(Unit) {
                // The first block builds a pair of grouped routes and suggestions, and the second
                // destructures that pair and publishes it to the composition state.
                execute(
                    lifecycleScope,
                    {
                        val routesDbGateway = RoutesDatabaseGateway()
                        // groupBy keeps the order in which each type first appears, and
                        // LinkedHashMap preserves it. For example, routes of types 3, 0, 3 give
                        // {3: [first, third], 0: [second]}.
                        val allRoutes = routesDbGateway.getRoutes()
                            .groupBy { it.type }

                        // The result is null when no itineraries were passed. Only transit legs
                        // that have a route code contribute, and a code shared by several
                        // itineraries is passed to getRoutesByCodes once per leg.
                        val suggestedRoutes = itineraries
                            ?.flatMap { it.legs }
                            ?.filter { it.isTransitMode }
                            ?.mapNotNull { it.routeCode }
                            ?.let { routesCodes -> routesDbGateway.getRoutesByCodes(routesCodes) }

                        allRoutes to suggestedRoutes
                    },
                    { (allRoutes, suggestions) ->
                        // The map is filled in place; the loaded flag triggers the recomposition
                        routes.value = LinkedHashMap(allRoutes)
                        if (suggestions != null) {
                            suggestedRoutes.addAll(suggestions)
                        }
                        isLoaded.value = true
                    }
                )
            }

            LaunchedEffect(isLoaded.value) {
            }

            AzureTheme {
                val context = LocalContext.current
                // The theme attribute is resolved once per composition and reused on
                // recomposition.
                val paddingResId = remember {
                    context.getAttrResourceId(R.attr.dialogPreferredPadding)
                }
                ItineraryBanRoutesScreen(
                    contentPaddingValues = PaddingValues(
                        horizontal = dimensionResource(id = paddingResId)
                    ),
                    viewMode = ItineraryBanRoutesViewMode.List,
                    selectedRoutes = selectedBannedRoutes,
                    suggestions = suggestedRoutes,
                    routes = routes.value,
                    onRouteClick = { route ->
                        if (selectedBannedRoutes.contains(route)) {
                            selectedBannedRoutes.remove(route)
                            selectedRoutes.remove(route)
                        } else {
                            selectedBannedRoutes.add(route)
                            selectedRoutes.add(route)
                        }
                    },
                )
            }
        }
    }

    override fun onPrimaryButtonClick() {
        Timber.i("onPrimaryButtonClick selectedRoutes=$selectedRoutes")
        // Clearing first makes the selection replace the previous bans rather than merge with
        // them.
        itineraryRequest.bannedRoutes.clear()
        itineraryRequest.bannedRoutes.addAll(selectedRoutes)
        applyAndDismiss()
    }

    companion object {
        private const val EXTRA_ITINERARIES =
            "ItineraryBanRoutesDialogFragment.ITINERARIES"
        private const val SELECTED_LIST =
            "ItineraryBanRoutesDialogFragment.SELECTED_LIST"

        /**
         * The itineraries are carried in the arguments under EXTRA_ITINERARIES and read back in
         * onViewCreated as the source of suggestions.
         */
        fun create(
            itineraryRequest: ItineraryRequest,
            itineraries: List<Itinerary>,
        ): BaseItinerarySettingsDialogFragment = create(
            itineraryRequest = itineraryRequest,
            fragmentClass = ItineraryBanRoutesDialogFragment::class.java,
            extras = bundleOf(EXTRA_ITINERARIES to itineraries)
        )

    }
}
