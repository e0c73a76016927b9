/*
 * Shows a row of chips that lets the user choose a route, direction or stop near their position.
 * Init adds a "locate me" chip and a "more stops" chip. onLocationChanged asks the stops gateway
 * for the nearest stops, and bindNearbyStops replaces the row with one chip per stop followed by a
 * new "more stops" chip. A stop chip, the custom chip built by onMoreStopSelected, or setNearby
 * stores the pick in defaultRoute, defaultDirection and defaultStop and reports it through
 * callback.onNearbySelected. The chips list is what a click walks to check only the clicked chip.
 */
package net.garvotia.alerts.ui.post

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.google.android.material.chip.Chip
import kotlinx.coroutines.GlobalScope
import net.garvotia.R
import net.garvotia.alerts.data.model.Nearby
import net.garvotia.core.domain.FormatUtils
import net.garvotia.core.domain.execute
import net.garvotia.directions.data.database.DirectionsDatabaseGateway
import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.data.database.RoutesDatabaseGateway
import net.garvotia.routes.data.model.Route
import net.garvotia.routes.ui.RouteDrawable
import net.garvotia.stops.data.database.StopsDatabaseGateway
import net.garvotia.stops.data.model.Stop
import timber.log.Timber
import java.util.Date

/**
 * Vue montrant un aperçu du trafic aux arrêts les plus proches.
 */
class NearbyTrafficView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayoutCompat(context, attrs) {

    /**
     * Assigned in init before any chip is created, since every chip is inflated against it for its
     * layout params.
     */
    private lateinit var nearbyGroupView: ViewGroup

    private val stopsDatabaseGateway: StopsDatabaseGateway = StopsDatabaseGateway()
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Chips whose checked state a click resets. bindNearbyStops and onMoreStopSelected add to it,
     * and only onMoreStopSelected removes an entry: the previous custom chip.
     */
    private val chips = mutableListOf<Chip>()
    /**
     * Limit passed to getNearestStops. setNearby drops it to 0 when a default stop or direction is
     * given.
     */
    private var nearbyMaxCount = 5

    // Le callback client
    var callback: Callback? = null

    // La ligne, direction ou arrêt par défaut à cocher
    internal var defaultRoute: Route? = null
    internal var defaultDirection: Direction? = null
    internal var defaultStop: Stop? = null

    // Indique si les valeurs par défaut ont été définies depuis l'extérieur
    private var hasDefaultStop: Boolean = false

    // Le bouton nous permettant de choisir manuellement un arrêt
    private var customStopChip: Chip? = null

    /**
     * Implemented by the host to react to the chips. Each method is called from a chip click
     * listener, and onNearbySelected is also called from setNearby.
     */
    interface Callback {
        /**
         * Le bouton "Plus d'arrêts" du NearbyTrafficView a été cliqué.
         */
        fun onMoreStopClick()

        /**
         * Un arrêt a été sélectionné dans le NearbyTrafficView.
         *
         * @param route la ligne
         * @param direction la direction
         * @param stop l'arrêt sélectionné (null si autre)
         */
        fun onNearbySelected(
            route: Route?,
            direction: Direction?,
            stop: Stop?
        )

        /**
         * Le bouton "M'localiser a été cliqué"
         */
        fun onRequestsLocationPermissionClick()
    }

    init {
        // Attaches view_traffic_nearby to this view. The layout must contain nearby_group for the
        // next line to find it.
        layoutInflater.inflate(R.layout.view_traffic_nearby, this)
        nearbyGroupView = findViewById(R.id.nearby_group)

        orientation = VERTICAL

        // Ajout des "chips" par défaut (On est autour de quel arrêt ?)
        nearbyGroupView.addView(createLocationPermissionChip())
        // These two initial chips are not added to chips, and bindNearbyStops discards them when
        // it clears the group.
        nearbyGroupView.addView(createMoreStopChip())
    }

    /**
     * Définit la ligne, la direction et l'arrêt par défaut.
     */
    fun setNearby(defaultRoute: Route?, defaultDirection: Direction?, defaultStop: Stop?) {
        this.defaultRoute = defaultRoute
        this.defaultDirection = defaultDirection
        this.defaultStop = defaultStop
        // A route alone does not count. For example, setNearby(route, null, null) keeps the limit
        // at 5, while a non-null stop or direction sets it to 0.
        this.hasDefaultStop = defaultStop != null || defaultDirection != null
        if (hasDefaultStop) {
            nearbyMaxCount = 0
        }
        // Called even when all three values are null, so the host always gets an initial
        // selection.
        callback?.onNearbySelected(defaultRoute, defaultDirection, defaultStop)
    }

    /**
     * Lance la recherche autour d'une location.
     */
    fun onLocationChanged(location: Location) {
        loadNearbyStops(location)
    }

    /**
     * Ajoute un chip coché pour la ligne, la direction ou l'arrêt choisi.
     */
    fun onMoreStopSelected(defaultRoute: Route?, defaultDirection: Direction?, defaultStop: Stop?) {
        this.defaultRoute = defaultRoute
        this.defaultDirection = defaultDirection
        this.defaultStop = defaultStop

        // Éventuellement suppression du chip précédemment ajouté
        customStopChip?.let {
            // Removing the old custom chip from both the view and the list keeps at most one
            // custom chip at a time.
            nearbyGroupView.removeView(it)
            chips.remove(it)
        }

        // The icon comes from the route if given, otherwise from the stop's own route fields. A
        // direction alone gives a chip with no icon.
        val routeDrawable: RouteDrawable? =
            if (defaultRoute != null) {
                RouteDrawable(
                    context,
                    defaultRoute.backColor,
                    defaultRoute.letter,
                    Route.getDecorationResId(defaultRoute.decoration)
                )
            } else if (defaultStop != null) {
                RouteDrawable(
                    context,
                    defaultStop.backColor,
                    defaultStop.routeLetter,
                    Route.getDecorationResId(defaultStop.routeDecoration)
                )
            } else {
                null
            }

        val chip:Chip = layoutInflater.inflate(
            R.layout.view_chip_tag,
            nearbyGroupView,
            false
        ) as Chip
        chip.id = ViewCompat.generateViewId()
        // Label priority is stop, then direction, then route, then the whole-network text.
        if (defaultStop != null) {
            chip.text = FormatUtils.formatDirection(defaultStop.name, defaultStop.directionName)
        } else if (defaultDirection != null) {
            chip.text = FormatUtils.formatDirection(defaultDirection.name)
        } else if (defaultRoute != null) {
            chip.text = chip.context.getString(R.string.format_route, defaultRoute.letter)
        } else {
            chip.setText(R.string.ui_tag_entireNetwork)
        }
        chip.chipIcon = routeDrawable
        chip.isChecked = true
        // Reassigns the captured values, so clicking this chip restores its selection after
        // another chip was picked.
        chip.setOnClickListener { v ->
            for (chip in chips) {
                chip.isChecked = chip.id == v.id
            }
            this.defaultRoute = defaultRoute
            this.defaultDirection = defaultDirection
            this.defaultStop = defaultStop
            callback?.onNearbySelected(defaultRoute, defaultDirection, defaultStop)
        }

        customStopChip = chip

        // Désélectionne tous les chips
        for (c in chips) {
            // Clears every listed chip so the new chip, already checked, is the only checked one.
            c.isChecked = false
        }

        chips.add(chip)
        // Inserts before the last child, which is the "more stops" chip. With three stop chips
        // plus that chip, childCount is 4 and the chip goes at index 3. Before any results, the
        // children are the locate and more chips, so it lands at index 1, between them.
        nearbyGroupView.addView(chip, nearbyGroupView.childCount - 1)
    }

    /**
     * Charge les arrêts les plus proches.
     */
    private fun loadNearbyStops(location: Location) {
        // The !! throws if the view has no view-tree lifecycle owner, so this must only run while
        // the view is attached. Failures are only logged.
        findViewTreeLifecycleOwner()!!.execute(
            block = {
                stopsDatabaseGateway.getNearestStops(location, nearbyMaxCount)
            },
            onSuccess = { bindNearbyStops(it) },
            onError = { e -> Timber.e(e, "loadNearbyStops ${e.message}") })
    }

    /**
     * Affiche les stops
     */
    private fun bindNearbyStops(stops: List<Stop>) {
        // Also removes the "locate me" chip, so it is gone once results are bound.
        nearbyGroupView.removeAllViews()

        var hasDefaultStopChecked = false

        for (stop in stops) {
            val chip = createChip(stop)
            nearbyGroupView.addView(chip)
            // A stop matches the default only when stopId, routeId and directionCode all equal the
            // default stop's.
            if (stop.stopId == defaultStop?.stopId &&
                stop.routeId == defaultStop?.routeId &&
                stop.directionCode == defaultStop?.directionCode
            ) {
                chip.isChecked = true
                hasDefaultStopChecked = true
            }
            chips.add(chip)
        }

        val chip = createMoreStopChip()
        nearbyGroupView.addView(chip)
        chips.add(chip)

        // If no result chip matched but a route or stop default exists, the default is shown as a
        // custom chip instead. onMoreStopSelected then inserts it before the "more stops" chip
        // added just above.
        if (!hasDefaultStopChecked && (defaultRoute != null || defaultStop != null)) {
            onMoreStopSelected(defaultRoute, defaultDirection, defaultStop)
        }
    }

    /**
     * Crée un bouton plus d'arrêts.
     */
    private fun createMoreStopChip(): Chip {
        val chip: Chip = layoutInflater.inflate(
            R.layout.view_chip_tag,
            nearbyGroupView,
            false
        ) as Chip
        chip.id = ViewCompat.generateViewId()
        chip.text = chip.context.getString(R.string.ui_stops_moreStops)
        chip.chipIcon = chip.context.getDrawable(R.drawable.ic_more)
        chip.chipIconTint = ColorStateList.valueOf(Color.BLACK)
        // Not checkable, so a click only asks the host for more stops and never changes the
        // selection.
        chip.isCheckable = false
        chip.setOnClickListener {
            callback?.onMoreStopClick()
        }
        return chip
    }

    /**
     * Crée un bouton "M'localiser".
     */
    private fun createLocationPermissionChip(): Chip {
        val chip: Chip = layoutInflater.inflate(
            R.layout.view_chip_tag,
            nearbyGroupView,
            false
        ) as Chip
        chip.id = ViewCompat.generateViewId()
        chip.text = chip.context.getString(R.string.ui_liveNewsPost_locateMe_title)
        chip.chipIcon = chip.context.getDrawable(R.drawable.ic_my_location_16dp)
        chip.chipIconTint = ColorStateList.valueOf(Color.BLACK)
        // Not checkable either. A click only forwards the location-permission request to the host.
        chip.isCheckable = false
        chip.setOnClickListener {
            callback?.onRequestsLocationPermissionClick()
        }
        return chip
    }

    /**
     * Créé un bouton pour l'arrêt donné.
     */
    private fun createChip(stop: Stop): Chip {
        val chip: Chip = layoutInflater.inflate(
            R.layout.view_chip_tag,
            nearbyGroupView,
            false
        ) as Chip
        chip.id = ViewCompat.generateViewId()
        chip.text = FormatUtils.formatDirection(stop.name, stop.directionName)
        chip.chipIcon = RouteDrawable(
            context,
            stop.backColor,
            stop.routeLetter,
            Route.getDecorationResId(stop.routeDecoration)
        )
        // Checks only the clicked chip, then looks up the full route and direction for the stop
        // before reporting the selection.
        chip.setOnClickListener { v: View ->

            // Sélectionne le chip cliqué
            for (chip in chips) {
                chip.isChecked = chip.id == v.id
            }

            // Runs in GlobalScope, so the lookup is not tied to the view's lifecycle. The
            // direction is resolved for the current Date(). If either lookup returns null, the !!
            // throws inside the block, and the error handler only logs it.
            GlobalScope.execute(
                block = {
                    val routesDatabaseGateway = RoutesDatabaseGateway()
                    val directionsDatabaseGateway = DirectionsDatabaseGateway()
                    Nearby(
                        route = routesDatabaseGateway.getRoute(stop.routeId)!!,
                        direction = directionsDatabaseGateway.getDirection(
                            Date(),
                            stop.routeId,
                            stop.directionCode
                        )!!,
                        stop = stop
                    )
                },
                onSuccess = {
                    this.defaultRoute = it.route
                    this.defaultDirection = it.direction
                    this.defaultStop = it.stop

                    callback?.onNearbySelected(it.route, it.direction, it.stop)
                },
                onError = { e -> Timber.e(e, "Can't create chip") },
            )

        }
        return chip
    }
}
