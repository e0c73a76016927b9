/*
 * Renders a traffic-alert dashboard whose content depends on the view state: an error placeholder
 * with a retry button, a centered spinner, or a pull-to-refresh list. DashboardTrafficScreen
 * dispatches on the state and forwards every callback to Success. Success lays out an optional
 * horizontal row of route chips, followed by up to three sections (live, ongoing, coming up); each
 * section is a header plus alert rows built by traffics. Chips report a route, or null, back
 * through onRouteSelect, and the selection comes back in through the view state. Pull-to-refresh
 * keeps a local flag that refresh turns on and a change of lastUpdateTimestamp turns off, and
 * reporting an alert also pops a thank-you toast through showBigToast.
 */
package net.garvotia.alerts.ui.dashboard

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.RouteEntity
import net.garvotia.core.domain.ErrorUtils
import net.garvotia.core.ui.BigToast
import net.garvotia.core.ui.compose.PlaceholderButton
import net.garvotia.core.ui.compose.Placeholder
import net.garvotia.core.ui.compose.RouteDecoration
import net.garvotia.core.ui.compose.stickySectionHeader
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.routes.data.model.Route

/**
 * Shows either an empty-state placeholder or the lazy list, with the pull-refresh indicator drawn
 * over both. The placeholder appears only when routes and all three alert lists are empty. For
 * example, one disturbed route with no alerts takes the list branch, yet shows nothing, because
 * the chip row needs more than one route. selectedRoute only reaches the chip row for
 * highlighting; the three alert lists are drawn exactly as passed in.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun Success(
    lastUpdateTimestamp: Long,
    disturbedRouteEntities: List<RouteEntity>,
    selectedRoute: RouteEntity? = null,
    liveAlerts: List<Alert>,
    ongoingAlerts: List<Alert>,
    forecastsAlerts: List<Alert>,
    isForBookmarks: Boolean,
    onRefreshRequest: () -> Unit,
    onRouteClick: (RouteEntity?) -> Unit,
    onAlertClick: (Alert) -> Unit,
    onAlertLikeClick: (Alert) -> Unit,
    onAlertCommentClick: (Alert) -> Unit,
    onTranslateClick: (Alert) -> Unit,
    onShareClick: (Alert) -> Unit,
    onReportAsSpamClick: (Alert) -> Unit,
    onReportAsInappropriateClick: (Alert) -> Unit,
) {
    // Scope tied to this composition; refresh launches into it, so its job is cancelled if Success
    // leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // Local flag feeding both the pull state and the indicator. It starts false and is held with
    // remember, so it is not kept across activity recreation.
    val refreshing = remember { mutableStateOf(false) }
    // The effect restarts each time lastUpdateTimestamp changes, so a new timestamp from the
    // caller is what clears the spinner after a pull. On first composition it simply writes false
    // over false.
    LaunchedEffect(lastUpdateTimestamp) { refreshing.value = false }

    // The lambda runs when the user releases a pull past the threshold; it only delegates to
    // refresh, which both asks for new data and raises the flag.
    val pullRefreshState =
        rememberPullRefreshState(refreshing.value, {
            refresh(
                coroutineScope,
                onRefreshRequest,
                refreshing
            )
        })

    // pullRefresh sits on the outer box so the gesture covers both branches, but it detects the
    // pull through nested scrolling. That is why the empty branch wraps its placeholder in a
    // vertically scrollable box.
    Box(Modifier
        .fillMaxSize()
        .pullRefresh(pullRefreshState)) {
        // The placeholder shows only when routes, live, ongoing and forecast lists are all empty.
        if (disturbedRouteEntities.isEmpty() && liveAlerts.isEmpty() && ongoingAlerts.isEmpty() && forecastsAlerts.isEmpty()) {
            // Allow scrolling with pull to refresh to display Empty Placeholder.
            Box(modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())) {
                // The image is the same in both cases; only the title changes, depending on
                // whether the screen lists bookmarks.
                Placeholder(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .padding(
                            horizontal = AzureDimens.Padding.horizontal,
                            vertical = AzureDimens.Padding.large
                        ),
                    imageResId = R.drawable.ic_empty_fine,
                    title = stringResource(if (isForBookmarks) R.string.ui_alerts_noOngoing_bookmarks else R.string.ui_alerts_noOngoing)
                )
            }
        } else {
            // Only bottom content padding is set here, taken from content_with_fab_bottom_padding;
            // horizontal insets are applied per row inside traffics.
            LazyColumn(
                contentPadding = PaddingValues(
                    bottom = dimensionResource((R.dimen.content_with_fab_bottom_padding))
                ),
            ) {
                // Chips appear only with two or more routes. With exactly one route there is no
                // chip row, so no route can be selected or cleared from this screen.
                if (disturbedRouteEntities.size > 1) {
                    // A fixed string key keeps the chip row's item identity stable while alert
                    // rows around it change.
                    item(key = "RoutesFlowRow") {
                        RoutesFlowRow(
                            routeEntities = disturbedRouteEntities,
                            selectedRoute = selectedRoute,
                            onRouteSelect = onRouteClick
                        )
                    }
                }

                // Sections always come in the order live, ongoing, coming up. An empty list drops
                // both its header and its rows, so no header ever stands alone.
                if (liveAlerts.isNotEmpty()) {
                    stickySectionHeader(R.string.ui_traffic_live)
                    traffics(
                        liveAlerts,
                        onAlertClick,
                        onAlertLikeClick,
                        onAlertCommentClick,
                        onTranslateClick,
                        onShareClick,
                        onReportAsSpamClick,
                        onReportAsInappropriateClick
                    )
                }

                // Same rows and callbacks as the live section, fed from the ongoing list and
                // titled with ui_traffic_currently.
                if (ongoingAlerts.isNotEmpty()) {
                    stickySectionHeader(R.string.ui_traffic_currently)
                    traffics(
                        ongoingAlerts,
                        onAlertClick,
                        onAlertLikeClick,
                        onAlertCommentClick,
                        onTranslateClick,
                        onShareClick,
                        onReportAsSpamClick,
                        onReportAsInappropriateClick
                    )
                }

                // Last section, for upcoming alerts, under ui_alerts_comingUp.
                if (forecastsAlerts.isNotEmpty()) {
                    stickySectionHeader(R.string.ui_alerts_comingUp)
                    traffics(
                        forecastsAlerts,
                        onAlertClick,
                        onAlertLikeClick,
                        onAlertCommentClick,
                        onTranslateClick,
                        onShareClick,
                        onReportAsSpamClick,
                        onReportAsInappropriateClick
                    )
                }
            }
        }

        // Placed last in the Box so it draws above whichever branch was chosen; it reads the same
        // refreshing flag as the pull state.
        PullRefreshIndicator(
            refreshing.value,
            pullRefreshState,
            Modifier.align(Alignment.TopCenter),
            contentColor = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Horizontally scrolling strip of route-coloured chips, followed by a cancel button while a route
 * is selected. Tapping a chip toggles it: tapping the selected route sends null, and any other
 * chip sends that route. The row never stores the selection itself; it relies on the caller to
 * pass selectedRoute back in.
 */
@Composable
internal fun RoutesFlowRow(
    modifier: Modifier = Modifier,
    routeEntities: List<RouteEntity>,
    selectedRoute: RouteEntity? = null,
    onRouteSelect: (RouteEntity?) -> Unit,
) {
    Row(
        modifier
            .padding(top = AzureDimens.Padding.medium)
            .fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Scroll position is remembered with this row's composition, so it survives recomposition
        // but not removal of the row.
        val scrollState = rememberScrollState()
        // weight(1f) gives the scrolling strip only the width that is left over, so the cancel
        // button keeps its place at the end while the chips scroll beneath it.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(scrollState)
                .padding(horizontal = AzureDimens.Padding.horizontal),
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.small),
            verticalAlignment = Alignment.Top
        ) {
            routeEntities.forEach {
                // With no selection every chip is drawn at full colour; with a selection, every
                // chip not equal to it is dimmed. The comparison uses RouteEntity equality.
                val isDimmed = selectedRoute != null && it != selectedRoute
                val isDarkTheme = isSystemInDarkTheme()
                // Label and icon colour follow the system dark-mode setting, not the app theme:
                // black in dark mode, white otherwise.
                val borderColor = if (isDarkTheme) Color.Black else Color.White
                // routeColor is an ARGB Int; the previews build it with Color.toArgb in newRoute.
                val routeColor = Color(it.routeColor)
                // A dimmed chip keeps its route hue at 30% alpha. For example, a red route becomes
                // red at alpha 0.3 while the selected chip stays fully opaque.
                val chipColors = run {
                    FilterChipDefaults.filterChipColors(
                        containerColor = if (isDimmed) routeColor.copy(alpha = 0.3f) else routeColor,
                        labelColor = borderColor,
                    )
                }

                // selected is always false, so the chip's built-in selected styling never shows;
                // the selection is visible only through the dimming above. The border is removed
                // and the label has a 16dp minimum width, so short labels such as "1" still give a
                // roughly square chip.
                FilterChip(
                    label = {
                        Text(
                            text = it.routeLabel,
                            modifier = Modifier.defaultMinSize(minWidth = 16.dp),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
                        )
                    },
                    selected = false,
                    onClick = { if (it == selectedRoute) onRouteSelect(null) else onRouteSelect(it) },
                    leadingIcon = if (it.routeDecoration != RouteDecoration.DECORATION_NONE) {
                        {
                            // Built only when the decoration is not DECORATION_NONE; the drawable
                            // id comes from Route.getDecorationResId. It is decorative, so it has
                            // no content description, and it is tinted like the label.
                            Icon(
                                painter = painterResource(
                                    id = Route.getDecorationResId(
                                        it.routeDecoration
                                    )
                                ),
                                contentDescription = null,
                                tint = borderColor,
                            )
                        }
                    } else null,
                    colors = chipColors,
                    border = null,
                )
            }
        }

        // Runs in the outer Row's scope, so the cancel button animates in and out as a selection
        // appears and clears. Pressing it always sends null.
        AnimatedVisibility(selectedRoute != null) {
            IconButton(
                onClick = {
                    onRouteSelect(null)
                },
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_cancel),
                    contentDescription = stringResource(id = R.string.ui_cancel)
                )
            }
        }
    }
}

/**
 * Centered placeholder whose title is the string resource ErrorUtils.getNetworkErrorMessage picks
 * for the throwable. Its retry button calls onRetryClick directly.
 */
@Composable
private fun Error(error: Throwable, onRetryClick: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        Placeholder(
            modifier = Modifier.align(Alignment.Center),
            imageResId = R.drawable.ic_empty_error,
            title = stringResource(ErrorUtils.getNetworkErrorMessage(error)),
            button = PlaceholderButton(
                label = stringResource(R.string.ui_retry),
                onButtonClick = onRetryClick
            )
        )
    }
}

/**
 * Full-size box holding a 42dp indeterminate spinner at its center.
 */
@Composable
private fun Loading() {
    Box(modifier = Modifier.fillMaxSize()) {
        CircularProgressIndicator(
            modifier = Modifier
                .size(42.dp)
                .align(Alignment.Center)
        )
    }
}

/**
 * Public entry point. It maps the state's instantAlerts to the live section and comingAlerts to
 * the coming-up section, and passes onRouteSelect on as the chips' onRouteClick. isForBookmarks
 * only changes the empty-state title.
 */
@Composable
fun DashboardTrafficScreen(
    viewState: DashboardTrafficViewState,
    isForBookmarks: Boolean,
    onRefreshRequest: () -> Unit,
    onRouteSelect: (RouteEntity?) -> Unit,
    onAlertClick: (Alert) -> Unit,
    onAlertLikeClick: (Alert) -> Unit,
    onAlertCommentClick: (Alert) -> Unit,
    onTranslateClick: (Alert) -> Unit,
    onShareClick: (Alert) -> Unit,
    onReportAsSpamClick: (Alert) -> Unit,
    onReportAsInappropriateClick: (Alert) -> Unit,
    onRetryClick: () -> Unit,
) {
    // Any view-state subtype other than Error, Loading or Success falls to the else branch and
    // draws nothing.
    when (viewState) {
        is DashboardTrafficViewState.Error -> Error(viewState.error, onRetryClick)
        is DashboardTrafficViewState.Loading -> Loading()
        is DashboardTrafficViewState.Success -> Success(
            viewState.lastUpdateTimestamp,
            viewState.disturbedRouteEntities,
            viewState.selectedRoute,
            viewState.instantAlerts,
            viewState.ongoingAlerts,
            viewState.comingAlerts,
            isForBookmarks,
            onRefreshRequest,
            onRouteSelect,
            onAlertClick,
            onAlertLikeClick,
            onAlertCommentClick,
            onTranslateClick,
            onShareClick,
            onReportAsSpamClick,
            onReportAsInappropriateClick
        )
        else -> {}
    }
}

/**
 * Runs inside the launched coroutine: it calls onRefreshRequest first, then raises the flag.
 * Because onRefreshRequest is not a suspending call, the two steps run back to back, and the
 * spinner then stays on until Success sees a new lastUpdateTimestamp.
 */
private fun refresh(
    coroutineScope: CoroutineScope,
    onRefreshRequest: () -> Unit,
    refreshing: MutableState<Boolean>,
) = coroutineScope.launch {
    onRefreshRequest()
    refreshing.value = true
}

/**
 * Display the given alerts.
 */
private fun LazyListScope.traffics(
    alerts: List<Alert>,
    onAlertClick: (Alert) -> Unit,
    onAlertLikeClick: (Alert) -> Unit,
    onAlertCommentClick: (Alert) -> Unit,
    onTranslateClick: (Alert) -> Unit,
    onShareClick: (Alert) -> Unit,
    onReportAsSpamClick: (Alert) -> Unit,
    onReportAsInappropriateClick: (Alert) -> Unit,
) {
    // Items keep the default position-based keys, since an alert may lack an id or appear in more
    // than one section of the same list.
    items(alerts.size, key = null) { index ->
        val item = alerts[index]
        // Context is read here, at composition time, so the report callbacks can show the toast
        // later when the click happens.
        val context = LocalContext.current
        // Fully qualified because the imported model type Alert has the same simple name as this
        // row composable.
        net.garvotia.alerts.ui.compose.Alert(
            modifier = Modifier
                .clickable(onClick = { onAlertClick(item) })
                .fillMaxWidth()
                .padding(
                    horizontal = AzureDimens.Padding.horizontal,
                    vertical = AzureDimens.Padding.large
                ),
            alert = item,
            onLikeClick = { onAlertLikeClick(item) },
            onCommentClick = { onAlertCommentClick(item) },
            onTranslateClick = { onTranslateClick(item) },
            onShareClick = { onShareClick(item) },
            onReportAsSpamClick = {
                onReportAsSpamClick(item)
                showBigToast(context)
            },
            onReportAsInappropriateClick = {
                onReportAsInappropriateClick(item)
                showBigToast(context)
            }
        )
        // Dividers go only between rows, so n alerts get n - 1 dividers; for example, 3 alerts get
        // 2. Each divider is inset at the start by list_divider_inset.
        if (index < alerts.size - 1) {
            HorizontalDivider(
                modifier = Modifier.padding(
                    start = dimensionResource(R.dimen.list_divider_inset)
                ),
            )
        }
    }
}

/**
 * Passes a fixed array of five strings and the ui_alerts_report_thanks resource to BigToast.show.
 * It is internal, so it is visible throughout the module.
 */
internal fun showBigToast(context: Context) {
    BigToast.show(context, arrayOf("\uD83D\uDEA8", "\uD83D\uDE93", "\uD83D\uDE94", "\uD83D\uDC6E", "\uD83D\uDC6E\u200D\u2640\uFE0F "), R.string.ui_alerts_report_thanks)
}

/**
 * Full list case: eight routes give a chip row, and each of the three sections holds one INSTANT
 * alert, with no route selected.
 */
@Preview
@Composable
private fun DashboardTrafficScreenPreview() {
    AzureTheme {
        Success(
            lastUpdateTimestamp = Date().time,
            disturbedRouteEntities = listOf(
                newRoute("C1", Color.Red),
                newRoute("C2", Color.Black),
                newRoute("C3", Color.Yellow),
                newRoute("C4", Color.Green),
                newRoute("C5", Color.Blue),
                newRoute("1", Color.Cyan),
                newRoute("2", Color.Magenta),
                newRoute("3", Color.DarkGray),
            ),
            selectedRoute = null,
            liveAlerts = listOf(
                Alert(Alert.Type.INSTANT)
            ),
            ongoingAlerts = listOf(
                Alert(Alert.Type.INSTANT)
            ),
            forecastsAlerts = listOf(
                Alert(Alert.Type.INSTANT)
            ),
            isForBookmarks = false,
            onRefreshRequest = { },
            onRouteClick = { },
            onAlertClick = { },
            onAlertLikeClick = { },
            onAlertCommentClick = { },
            onTranslateClick = { },
            onShareClick = { },
            onReportAsSpamClick = { },
            onReportAsInappropriateClick = { },
        )
    }
}

/**
 * No routes, so there is no chip row; the alerts carry real titles, messages and start and end
 * dates computed relative to now.
 */
@Preview
@Composable
private fun EmptyRoutesDashboardTrafficScreenPreview() {
    AzureTheme {
        Success(
            lastUpdateTimestamp = Date().time,
            disturbedRouteEntities = listOf(),
            selectedRoute = null,
            liveAlerts = listOf(
                Alert(
                    type = Alert.Type.INSTANT,
                    id = "0",
                    title = "Bus en panne",
                    message = "Une rame s'est immobilisée suite à une panne mécanique",
                    dateStart = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -2) }.time,
                    dateEnd = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 2) }.time,
                )
            ),
            ongoingAlerts = mutableListOf(
                Alert(
                    type = Alert.Type.FORECAST,
                    id = "1",
                    title = "Ligne perturbée",
                    message = "Suite à un mouvement social",
                    dateStart = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -10) }.time,
                    dateEnd = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 10) }.time,
                ),
                Alert(
                    type = Alert.Type.FORECAST,
                    id = "1",
                    title = "Ligne perturbée",
                    message = "Suite à un accident entre un cyclist et un piéton",
                    dateStart = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -8) }.time,
                    dateEnd = Calendar.getInstance().apply {
                        // Both additions apply to the same Calendar, so this end date lands 2 days
                        // and 10 hours from now.
                        add(Calendar.DAY_OF_MONTH, 2)
                        add(Calendar.HOUR_OF_DAY, 10) }.time,
                ),
            ),
            forecastsAlerts = listOf(
                Alert(
                    type = Alert.Type.FORECAST,
                    id = "2",
                    title = "Nouvelle destination",
                    message = "Ajout d'un nouvel arrêt à <a href=\"https://www.nantesmetropole.fr\">Nantes Métropole</a>.",
                    dateStart = Calendar.getInstance().apply { add(Calendar.WEEK_OF_YEAR, 1) }.time,
                )
            ),
            isForBookmarks = false,
            onRefreshRequest = { },
            onRouteClick = { },
            onAlertClick = { },
            onAlertLikeClick = { },
            onAlertCommentClick = { },
            onTranslateClick = { },
            onShareClick = { },
            onReportAsSpamClick = { },
            onReportAsInappropriateClick = { },
        )
    }
}

/**
 * Twelve routes and no alerts: the list branch renders only the scrolling chip row, enough to
 * overflow the width.
 */
@Preview
@Composable
private fun EmptyTrafficDashboardTrafficScreenPreview() {
    AzureTheme {
        Success(
            lastUpdateTimestamp = Date().time,
            disturbedRouteEntities = listOf(
                newRoute("C1", Color.Red),
                newRoute("C2", Color.Black),
                newRoute("C3", Color.Yellow),
                newRoute("C4", Color.Green),
                newRoute("C5", Color.Blue),
                newRoute("1", Color.Cyan),
                newRoute("2", Color.Magenta),
                newRoute("3", Color.DarkGray),
                newRoute("4", Color.Magenta),
                newRoute("5", Color.DarkGray),
                newRoute("6", Color.Cyan),
                newRoute("10", Color.DarkGray),
            ),
            selectedRoute = null,
            liveAlerts = listOf(),
            ongoingAlerts = listOf(),
            forecastsAlerts = listOf(),
            isForBookmarks = false,
            onRefreshRequest = { },
            onRouteClick = { },
            onAlertClick = { },
            onAlertLikeClick = { },
            onAlertCommentClick = { },
            onTranslateClick = { },
            onShareClick = { },
            onReportAsSpamClick = { },
            onReportAsInappropriateClick = { },
        )
    }
}

/**
 * Every list is empty, so this preview shows the scrollable empty-state placeholder.
 */
@Preview
@Composable
private fun EmptyDashboardTrafficScreenPreview() {
    AzureTheme {
        Success(
            lastUpdateTimestamp = Date().time,
            disturbedRouteEntities = listOf(),
            selectedRoute = null,
            liveAlerts = listOf(),
            ongoingAlerts = listOf(),
            forecastsAlerts = listOf(),
            isForBookmarks = false,
            onRefreshRequest = { },
            onRouteClick = { },
            onAlertClick = { },
            onAlertLikeClick = { },
            onAlertCommentClick = { },
            onTranslateClick = { },
            onShareClick = { },
            onReportAsSpamClick = { },
            onReportAsInappropriateClick = { },
        )
    }
}

/**
 * Error state with a plain Throwable, showing whatever message resource ErrorUtils returns for it
 * plus the retry button.
 */
@Preview
@Composable
private fun ErrorDashboardTrafficScreenPreview() {
    AzureTheme {
        Error(Throwable("aaaa"), { })
    }
}

/**
 * Preview helper that converts the Compose colour to an ARGB Int for RouteEntity. The name is
 * passed as the third argument, which RoutesFlowRow reads back as routeLabel in these previews;
 * the other arguments are fixed.
 */
@Composable
private fun newRoute(name: String, color: Color) = RouteEntity("test", "test", name, color.toArgb(), 0)
