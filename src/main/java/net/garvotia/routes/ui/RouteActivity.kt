/*
 * Shows the detail screen of one route. It reads either a Route parcel or a route code from the
 * launching intent, builds a RouteViewModel through its factory with the current date, and
 * composes RouteScreen inside a theme tinted from the route's back color once the view model's
 * state holds a route. User actions either go back into the view model (direction, search, date,
 * centering) or open other activities and dialogs (stops, alerts, traffic comments, calendar). The
 * calendar dialog answers through CalendarServiceDialog.Callback, and location permission answers
 * come through an activity-result launcher. Both lateinit fields are set in onCreate, so every
 * menu action and callback depends on onCreate having run first.
 */
@file:Suppress("DEPRECATION_ERROR")
@file:OptIn(ExperimentalMaterial3WindowSizeClassApi::class, ExperimentalMaterial3Api::class)

package net.garvotia.routes.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalUseFallbackRippleImplementation
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import java.util.Date
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.ui.AlertDetailActivity
import net.garvotia.alerts.ui.post.TrafficPostBottomSheetDialogFragment
import net.garvotia.core.domain.CustomRippleTheme
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.core.domain.RouteColorPalette
import net.garvotia.core.domain.navigateUp
import net.garvotia.core.system.LocationRepository
import net.garvotia.core.ui.ActionItem
import net.garvotia.core.ui.BaseActivity
import net.garvotia.core.ui.OverflowMode
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.directions.data.model.Direction
import net.garvotia.routes.data.model.Route
import net.garvotia.routes.domain.RouteViewModel
import net.garvotia.routes.ui.compose.RouteScreen
import net.garvotia.stops.data.model.Stop
import net.garvotia.stops.ui.StopActivity
import timber.log.Timber

class RouteActivity : BaseActivity(), CalendarServiceDialog.Callback {

    private lateinit var locationRepository: LocationRepository
    /**
     * Holds the same instance as the local delegated viewModel, so that code outside onCreate,
     * such as onDateSelected and onCenterPositionClick, can reach it.
     */
    private lateinit var routeViewModel: RouteViewModel

    /**
     * This is registered as a property initializer, which means it is in place before the activity
     * starts, as the Activity Result API requires. The lambda receives true only when the user
     * grants the permission.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            onLocationPermissionResult(it)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both extras are optional. Each create overload sets only one of them, so the other is
        // usually null, and both are handed to the factory to sort out.
        val routeCode = intent.getStringExtra(EXTRA_ROUTE_CODE)
        val route = intent.getParcelableExtra<Route>(EXTRA_ROUTE)
        locationRepository = LocationRepository(this)

        // The factory lambda runs only when no RouteViewModel exists yet in this activity's
        // ViewModelStore. Date() therefore records the time of first creation, and that value
        // survives configuration changes.
        val viewModel by viewModels<RouteViewModel> {
            RouteViewModel.provideFactory(
                this,
                Date(),
                route,
                routeCode,
                application,
            )
        }
        // Reading the delegate here forces it, so routeViewModel and viewModel point to the same
        // object.
        routeViewModel = viewModel

        setContent {
            // While uiState.route is null, nothing is composed, so the screen stays empty until a
            // route is known.
            viewModel.uiState.route?.let { route ->
                setRouteColor(route)
                val colorPalette = RouteColorPalette.of(this, route.backColor)

                AzureTheme(
                    customColors = colorPalette::override,
                ) {
                    val windowSizeClass = calculateWindowSizeClass(this)
                    // LocalRippleTheme is honoured only when the fallback ripple implementation is
                    // enabled. Both values are needed together for ripples to take the route's
                    // primary color.
                    CompositionLocalProvider(
                        LocalUseFallbackRippleImplementation provides true,
                        LocalRippleTheme provides CustomRippleTheme(Color(colorPalette.primary)),
                    ) {
                        // The stop callback dereferences selectedDirection with !!, so a stop
                        // click expects a direction to be selected already.
                        RouteScreen(
                            uiState = viewModel.uiState,
                            events = viewModel.events,
                            windowSize = windowSizeClass.widthSizeClass,
                            navigationMenuItems = viewModel.menuItems(),
                            onNavigationIconClick = { navigateUp() },
                            onDirectionSelected = viewModel::onDirectionChanged,
                            onStopClicked = { stop -> onStopClick(stop, viewModel.uiState.selectedDirection!!.code, viewModel.uiState.date) },
                            onAlertClicked = { alert -> onAlertClick(alert) },
                            onSearch = viewModel::onSearch,
                            onSearchFocus = viewModel::onSearchFocus,
                            onSearchBlur = viewModel::onSearchBlur,
                        )
                    }
                }
            }
        }
    }

    /**
     * Written as an extension so that plain `this` is the view model (its uiState and handlers)
     * and activity methods are reached through this@RouteActivity. In search mode only the
     * feedback entry is offered; otherwise there are five top-level entries.
     */
    @Composable
    fun RouteViewModel.menuItems(): List<ActionItem> {
        return if (uiState.inSearchMode) {
            listOf(
                ActionItem(
                    nameRes = R.string.ui_feedback,
                    icon = Icons.Outlined.Feedback,
                    overflowMode = OverflowMode.ALWAYS_OVERFLOW,
                    doAction = this@RouteActivity::startFeedback,
                ),
            )
        } else {
            // The first two entries never overflow, so the centering button and the date submenu
            // stay visible in the app bar. The rest always go to the overflow menu.
            listOf(
                ActionItem(
                    nameRes = R.string.ui_stop_forcusOnUser,
                    icon = Icons.Outlined.GpsFixed,
                    overflowMode = OverflowMode.NEVER_OVERFLOW,
                    doAction = this@RouteActivity::onCenterPositionClick,
                ),
                ActionItem(
                    nameRes = R.string.ui_datetime_today,
                    icon = Icons.Outlined.CalendarMonth,
                    overflowMode = OverflowMode.NEVER_OVERFLOW,
                    subActionItems = listOf(
                        ActionItem(
                            nameRes = R.string.ui_datetime_tomorrow,
                            icon = Icons.Outlined.Today,
                            doAction = this::onTomorrowMenuClick,
                        ),
                        ActionItem(
                            nameRes = R.string.ui_datetime_today,
                            icon = Icons.Outlined.CalendarToday,
                            doAction = this::onTodayMenuClick,
                        ),
                        ActionItem(
                            nameRes = R.string.ui_route_changeDate,
                            icon = Icons.Outlined.CalendarMonth,
                            doAction = {
                                this@RouteActivity.requestDateChange(uiState.route!!, uiState.date)
                            },
                        ),
                    ),
                    doAction = {
                        this@RouteActivity.requestComment(uiState.route!!, uiState.selectedDirection!!)
                    },
                ),
                ActionItem(
                    nameRes = R.string.ui_comment_on_traffic,
                    icon = Icons.AutoMirrored.Outlined.Chat,
                    overflowMode = OverflowMode.ALWAYS_OVERFLOW,
                    doAction = {
                        this@RouteActivity.requestComment(this@menuItems.uiState.route!!, uiState.selectedDirection!!)
                    },
                ),
                ActionItem(
                    nameRes = R.string.ui_stop_forcusOnUser,
                    icon = Icons.Outlined.GpsFixed,
                    overflowMode = OverflowMode.ALWAYS_OVERFLOW,
                    checked = uiState.focusOnUserPosition,
                    doAction = this::onFocusOnUserToggle,
                ),
                ActionItem(
                    nameRes = R.string.ui_feedback,
                    icon = Icons.Outlined.Feedback,
                    overflowMode = OverflowMode.ALWAYS_OVERFLOW,
                    doAction = this@RouteActivity::startFeedback,
                ),
            )
        }
    }

    /**
     * Called by CalendarServiceDialog once the user picks a date. The date is forwarded to the
     * view model, which owns the displayed date.
     */
    override fun onDateSelected(date: Date) {
        routeViewModel.onDateChanged(date)
    }

    fun onStopClick(stop: Stop, direction: String, date: Date) {
        Timber.d("onStopClick")
        // A directionId of -1L selects the overload that takes codes and the date in epoch
        // milliseconds. Any other value passes the Stop and Date objects as they are. In both
        // cases the current activity's intent is handed along.
        val intent = if (stop.directionId == -1L) {
            StopActivity.create(this, stop.routeCode, direction, stop.stopCode, date.time, getIntent())
        } else {
            StopActivity.create(this, stop, date, getIntent())
        }
        startActivity(intent)
    }

    fun onAlertClick(alert: Alert) {
        Timber.d("onAlertClick")
        startActivity(AlertDetailActivity.create(this, alert))
    }

    /**
     * The fragment tag lets supportFragmentManager find this sheet again, for example after it is
     * recreated.
     */
    private fun requestComment(route: Route, direction: Direction) {
        Timber.d("requestComment")
        TrafficPostBottomSheetDialogFragment.create(route, direction)
            .show(supportFragmentManager, "TrafficPostBottomSheetDialogFragment")
    }

    private fun requestDateChange(route: Route, date: Date) {
        Timber.d("requestDateChange")
        // Only the route id and the current date are passed. The chosen date comes back through
        // onDateSelected, not through a return value.
        CalendarServiceDialog.create(route.id, date)
            .show(supportFragmentManager, "CalendarServiceDialog")
    }

    fun onCenterPositionClick() {
        Timber.d("onCenterPositionClick")
        // The checks run in order. Without permission, the system request is launched. With
        // permission but location turned off, a dialog is shown with request code 1. Only with
        // both does the last known location reach the view model, and it is asserted non-null with
        // !!.
        if (PermissionUtils.checkLocationPermission(this)) {
            if (locationRepository.isLocationAvailable()) {
                routeViewModel.onCenterPositionClick(locationRepository.getLastKnownLocation()!!)
            } else {
                PermissionUtils.showLocationDisabledDialog(this, requestCode = 1)
            }
        } else {
            PermissionUtils.requestLocationPermissions(resultLauncher)
        }
    }

    private fun onLocationPermissionResult(isGranted: Boolean) {
        // A refusal is ignored here, so the view model only ever learns of a grant.
        if (isGranted) {
            routeViewModel.onLocationPermissionGranted()
        }
    }

    fun setRouteColor(route: Route) {
        // Decodes the launcher icon so the recents entry shows it next to the activity title.
        val icon = BitmapFactory.decodeResource(
            resources,
            R.mipmap.ic_launcher,
        )
        // The route's back color becomes the color of this task's entry in the recents screen.
        val colorBackground = ActivityManager.TaskDescription(
            title.toString(),
            icon,
            route.backColor,
        )
        setTaskDescription(colorBackground)

        val customColors = RouteColorPalette.of(this, route.backColor)
        // The navigation bar is tinted with the palette's surface color only from API 27 (O_MR1)
        // upward. Older versions keep the theme default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.navigationBarColor = customColors.surface
        }
    }

    companion object {
        /**
         * Extra keys are prefixed with the class name to keep them apart from other extras that
         * may share the same intent.
         */
        private const val EXTRA_ROUTE = "RouteActivity.ROUTE"
        private const val EXTRA_ROUTE_CODE = "RouteActivity.ROUTE_CODE"

        /**
         * Crée un `intent` pour afficher les détails d'une ligne par son code.
         * @param context Le contexte.
         * @param routeCode Le code de la ligne.
         * @return L'intent pour afficher le détail de la ligne.
         */
        fun create(context: Context, routeCode: String): Intent =
            Intent(context, RouteActivity::class.java)
                .putExtra(EXTRA_ROUTE_CODE, routeCode)

        /**
         * Crée un `intent` pour afficher les détails d'une ligne.
         * @param context Le contexte.
         * @param route La ligne.
         * @return L'intent pour afficher le détail de la ligne.
         */
        fun create(context: Context, route: Route): Intent =
            Intent(context, RouteActivity::class.java)
                .putExtra(EXTRA_ROUTE, route)

        /**
         * Modifie l'intent pour changer la ligne sélectionnée.
         * @param intent L'intent à modifier.
         * @param routeCode Le code de la ligne à afficher.
         */
        fun edit(intent: Intent, routeCode: String) {
            // This overwrites only the route code extra. An EXTRA_ROUTE parcel already in the
            // intent is kept, and onCreate will still pass both of them to the view model factory.
            intent.putExtra(RouteActivity.EXTRA_ROUTE_CODE, routeCode)
        }
    }
}
