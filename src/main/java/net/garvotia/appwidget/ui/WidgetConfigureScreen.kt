/*
 * Shows a scrollable list of stop and equipment items for the caller to pick from, or an
 * empty-state message when the list has none. WidgetConfigureScreen checks whether the list is
 * empty and hands its padding to either Content or EmptyContent. Content draws one tappable row
 * per item in a LazyColumn and passes the tapped item back through onClick. A shadow divider fades
 * in above the list once it has scrolled away from its top, driven by the same LazyListState the
 * list uses. The preview sends sample items through the public entry point so both row kinds are
 * drawn.
 */
package net.garvotia.appwidget.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.garvotia.R
import net.garvotia.bookmarks.data.model.Bookmark
import net.garvotia.bookmarks.data.model.Bookmarkable
import net.garvotia.bookmarks.data.model.StopBookmark
import net.garvotia.core.ui.compose.EquipmentRow
import net.garvotia.core.ui.compose.ShadowDivider
import net.garvotia.core.ui.compose.StopRow
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.equipments.data.model.EquipmentType
import net.garvotia.routes.data.model.RouteDecoration

/**
 * Public entry point: an empty bookmarks list shows the empty-state layout and never calls
 * onClick, while a non-empty list shows the rows. horizontalPadding reaches whichever branch is
 * chosen, unchanged.
 */
@Composable
fun WidgetConfigureScreen(
    horizontalPadding: Dp = 0.dp,
    bookmarks: List<Bookmarkable>,
    onClick: ((Bookmarkable) -> Unit),
) {
    if (bookmarks.isEmpty()) {
        EmptyContent(
            horizontalPadding = horizontalPadding
        )
    } else {
        Content(
            horizontalPadding = horizontalPadding,
            bookmarks = bookmarks,
            onClick = onClick,
        )
    }
}

@Composable
private fun Content(
    horizontalPadding: Dp,
    bookmarks: List<Bookmarkable>,
    onClick: (Bookmarkable) -> Unit,
) {
    Box(modifier = Modifier.padding(top = AzureDimens.Padding.large)) {
        // The list state is created outside the LazyColumn so the AnimatedVisibility above can
        // read canScrollBackward from it. That flag turns true once the list has scrolled past its
        // start, so the divider shows only while content is hidden above.
        val state = rememberLazyListState()
        AnimatedVisibility(
            visible = state.canScrollBackward,
        ) {
            ShadowDivider()
        }

        // The interop connection passes this list's nested scroll events to an enclosing
        // View-based scrolling parent, so the two scroll together instead of fighting.
        LazyColumn(
            modifier = Modifier.nestedScroll(rememberNestedScrollInteropConnection()),
            state = state,
            contentPadding = PaddingValues(
                horizontal = horizontalPadding - AzureDimens.Padding.medium
            ),
        ) {
            // Items are looked up by index with no keys, so each slot is tied to its position
            // rather than to a particular bookmark.
            items(bookmarks.size) {
                val bookmarkable = bookmarks[it]

                // Only StopBookmark and Equipment produce a row. Any other Bookmarkable subtype
                // matches no branch and takes an empty slot. Each branch smart-casts bookmarkable
                // to read its fields.
                when (bookmarkable){
                    is StopBookmark -> {
                        // clip comes before clickable so the press ripple stays inside the 16.dp
                        // rounded shape.
                        StopRow(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .clickable { onClick(bookmarkable) },
                            contentPadding = PaddingValues(
                                horizontal = AzureDimens.Padding.medium,
                                vertical = AzureDimens.Padding.medium,
                            ),
                            name = bookmarkable.name,
                            directionName = bookmarkable.directionName,
                            routeLetter = bookmarkable.routeLetter,
                            routeDecoration = bookmarkable.routeDecoration,
                            backColor = bookmarkable.backColor,
                        )
                    }
                    is Equipment -> {
                        // Unlike stop rows, which pass a stored backColor, the equipment colour is
                        // resolved from the type's colour resource during composition, so it
                        // follows the current resource configuration.
                        EquipmentRow(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .clickable { onClick(bookmarkable) },
                            contentPadding = PaddingValues(
                                horizontal = AzureDimens.Padding.medium,
                                vertical = AzureDimens.Padding.medium,
                            ),
                            name = bookmarkable.name,
                            iconResId = bookmarkable.type.iconRes,
                            backColor = colorResource(bookmarkable.type.colorRes)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyContent(
    horizontalPadding: Dp,
) {
    // The 48.dp vertical padding sets the empty state apart, and spacedBy puts Padding.medium
    // between the icon and the message.
    Column(
        modifier = Modifier.padding(
            horizontal = horizontalPadding,
            vertical = 48.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has a null content description, so accessibility services skip it. The Text
        // below carries the message.
        Icon(
            painterResource(R.drawable.ic_empty_bookmarks),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.ui_bookmarks_empty),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Preview(
    showBackground = true,
)
@Composable
private fun WidgetConfigureScreenPreview() {
    // The preview is wrapped in the app theme and a Surface so the MaterialTheme colours and
    // typography match what the screen uses at runtime.
    AzureTheme {
        Surface(
            color = MaterialTheme.colorScheme.background
        ) {
            // The preview list holds one StopBookmark and one item built by
            // Equipment.toBookMarkable from an Equipment. This exercises both branches of the row
            // when. horizontalPadding keeps its default here.
            WidgetConfigureScreen(
                bookmarks = listOf(
                    StopBookmark(
                        stopId = 999876353,
                        stopCode = "NERO",
                        latitude = 47.2,
                        longitude = -1.55,
                        equipmentId = 999876353,
                        name = "NeronavonteNeronavonte",
                        routeId = 0,
                        routeCode = "ABC",
                        routeLetter = "ABC",
                        routeDecoration = RouteDecoration.RAFFLE,
                        backColor = 999876353,
                        darkColor = 999876353,
                        lightColor = 999876353,
                        frontColor = 0,
                        directionId = 999876353,
                        serviceId = 0,
                        directionName = "Neronavonte",
                        directionCode = "1",
                        order = 0,
                        stepType = 0,
                        row = 0,
                        bookmarkableId = 999876353,
                        bookmarkableGroupId = 0,
                        bookmarkableGroupOrder = 0,
                        routeType = 3,
                        routeOrderWeight = 0,
                    ),
                    Equipment.toBookMarkable(
                        EquipmentType.BICYCLE_SHED, Equipment(
                        id = 46,
                        name = "La Semence",
                        type = Equipment.Type.TYPE_BIKE,
                        latitude = 47.1982076,
                        longitude = -1.5605541,
                        address = "Esplanade Pierre-Jez",
                    ))
                ),
                onClick = {}
            )
        }
    }
}
