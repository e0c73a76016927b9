/*
 * Draws alert cards in a compact and a large layout, plus the comment rows shown under an alert,
 * all with Jetpack Compose. The public entry points Alert, LargeAlert and AlertComment each
 * remember an AlertFormatter and turn off minimum touch-target enforcement. They then assemble
 * shared private pieces: a left-hand visual, a header with title and source, the message body with
 * an optional tag, and a footer of like, comment and overflow-menu actions. Callers own all
 * behaviour; this code only forwards clicks to the lambdas it is given and decides which actions
 * appear from the alert's type, its authorship and whether its source is verified. The only local
 * state is each overflow menu's open flag, and the previews and sample alerts at the end exercise
 * the main branches.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.automirrored.outlined.Comment as CommentOutlined
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.ThumbUpOffAlt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.util.Date
import kotlin.math.ceil
import net.garvotia.R
import net.garvotia.alerts.data.model.Alert
import net.garvotia.alerts.data.model.AlertCommentView
import net.garvotia.alerts.data.model.AlertEntity
import net.garvotia.alerts.domain.AlertFormatter
import net.garvotia.core.domain.ColorUtils
import net.garvotia.core.ui.compose.RouteIcon
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.routes.ui.MultipleRoutesDrawable

/**
 * Compact card: a 40dp visual on the left and, to its right, the header, the content and the
 * footer stacked with medium spacing. Content is called with useSummary = true, so the alert's own
 * summary wins over the formatted message whenever it is present.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Alert(
    modifier: Modifier = Modifier,
    alert: Alert,
    onLikeClick: () -> Unit,
    onCommentClick: () -> Unit,
    onTranslateClick: () -> Unit,
    onShareClick: () -> Unit,
    onReportAsSpamClick: () -> Unit,
    onReportAsInappropriateClick: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no keys, so the formatter is built once for this place in the composition and
    // keeps the context from that first run; a later context change does not rebuild it.
    val alertFormatter = remember { AlertFormatter(context) }

    // With enforcement off, the small TextButtons and the overflow IconButton are not padded out
    // to the platform minimum touch size, which keeps the footer row tight; every composable
    // inside inherits this.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
        ) {
            // Entity sits outside the text column, so its visual stays pinned on the left even
            // when a multi-route box is taller than the text beside it.
            Entity(alert)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                Header(alert, alertFormatter)
                Content(
                    alert = alert,
                    useSummary = true,
                    alertFormatter = alertFormatter,
                )
                Footer(
                    alert = alert,
                    onLikeClick = onLikeClick,
                    onCommentClick = onCommentClick,
                    onTranslateClick = onTranslateClick,
                    onShareClick = onShareClick,
                    onReportAsSpamClick = onReportAsSpamClick,
                    onReportAsInappropriateClick = onReportAsInappropriateClick,
                )
            }
        }
    }
}

/**
 * One comment row: avatar on the left, then the date/source line, a selectable body and a footer
 * without a comment button. paddingValues is split on purpose. Start, top and bottom padding go on
 * the outer row, but end padding goes only on the inner text column, so the optional divider runs
 * to the row's end edge while the text stays inset.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertComment(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = PaddingValues(),
    alertCommentView: AlertCommentView,
    withDivider: Boolean = false,
    onLikeClick: () -> Unit,
    onTranslateClick: () -> Unit,
    onShareClick: () -> Unit,
    onReportAsSpamClick: () -> Unit,
    onReportAsInappropriateClick: () -> Unit,
) {
    val context = LocalContext.current
    // Needed to resolve start and end padding, which swap sides in right-to-left layouts.
    val layoutDirection = LocalLayoutDirection.current
    val alertFormatter = remember { AlertFormatter(context) }

    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(
                    start = paddingValues.calculateStartPadding(layoutDirection),
                    top = paddingValues.calculateTopPadding(),
                    bottom = paddingValues.calculateBottomPadding(),
                ),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
        ) {
            UserAvatar(
                avatar = alertCommentView.userAvatar,
            )

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = paddingValues.calculateEndPadding(layoutDirection)),
                    verticalArrangement = Arrangement.spacedBy(AzureDimens.Padding.small),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = alertFormatter.formatDateTimeAndSource(alertCommentView),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // Only the body is wrapped, so the comment text can be selected and copied
                    // while the footer buttons stay outside the selection.
                    SelectionContainer {
                        AlertCommentBody(
                            alertCommentView = alertCommentView,
                        )
                    }

                    Footer(
                        alertCommentView = alertCommentView,
                        onLikeClick = onLikeClick,
                        onTranslateClick = onTranslateClick,
                        onShareClick = onShareClick,
                        onReportAsSpamClick = onReportAsSpamClick,
                        onReportAsInappropriateClick = onReportAsInappropriateClick,
                    )
                }

                // The top padding is needed because the enclosing column uses Arrangement.Top with
                // no spacing of its own.
                if (withDivider) {
                    HorizontalDivider(
                        modifier = Modifier.padding(top = AzureDimens.Padding.medium),
                    )
                }
            }
        }
    }
}

/**
 * Full-width detail layout with the whole formatted message (useSummary = false) in a selectable
 * body and the same footer as the compact card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LargeAlert(
    modifier: Modifier = Modifier,
    alert: Alert,
    onLikeClick: () -> Unit,
    onCommentClick: () -> Unit,
    onTranslateClick: () -> Unit,
    onShareClick: () -> Unit,
    onReportAsSpamClick: () -> Unit,
    onReportAsInappropriateClick: () -> Unit,
) {
    val context = LocalContext.current
    val alertFormatter = remember { AlertFormatter(context) }

    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AzureDimens.Padding.small),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
            ) {
                // Instant alerts show the 40dp Entity visual beside the title; the check below is
                // its exact complement, so exactly one of Entity or Entities is composed for any
                // alert.
                if (alert.isInstant) {
                    Entity(alert)
                }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(AzureDimens.Padding.small),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // formatTitle returns a nullable value that is turned into a String; when it
                    // is null the title line is skipped, not drawn empty.
                    alertFormatter.formatTitle(alert)?.toString()?.let { title ->
                        Text(
                            text = title,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // The extra true argument is the only difference from the Header call; here
                    // the row is spaced by medium instead of small padding and the text uses
                    // bodyMedium.
                    alertFormatter.formatDateTimeAndSource(alert, true)?.let { dateTime ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
                        ) {
                            SourceIcon(alert = alert, size = 24.dp)
                            Text(
                                text = dateTime,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }

            // Non-instant alerts list their routes as chips under the title instead; with null
            // entities Entities draws nothing at all.
            if (!alert.isInstant) {
                Entities(alert)
            }

            // Selection covers only the body text and tag, not the title or footer.
            SelectionContainer {
                Content(
                    alert = alert,
                    useSummary = false,
                    alertFormatter = alertFormatter,
                )
            }

            Footer(
                alert = alert,
                onLikeClick = onLikeClick,
                onCommentClick = onCommentClick,
                onTranslateClick = onTranslateClick,
                onShareClick = onShareClick,
                onReportAsSpamClick = onReportAsSpamClick,
                onReportAsInappropriateClick = onReportAsInappropriateClick,
            )

        }
    }
}

/**
 * Title block for the compact card: the title in labelMedium, then a row with the source icon and
 * the formatted date/source. Each line is dropped when its formatter result is null, so the block
 * can end up empty.
 */
@Composable
private fun Header(
    alert: Alert,
    alertFormatter: AlertFormatter,
) = Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    alertFormatter.formatTitle(alert)?.toString()?.let { title ->
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    alertFormatter.formatDateTimeAndSource(alert)?.let { dateTime ->
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.small),
        ) {
            SourceIcon(alert = alert)
            Text(
                text = dateTime,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Left-hand 40dp visual. Both a null and an empty entity list fall through to the generic traffic
 * icon, so MultipleRoutes always receives at least one entity.
 */
@Composable
private fun Entity(
    alert: Alert,
) {
    val size = 40.dp
    val entities = alert.entities
    if (entities != null && entities.isNotEmpty()) {
        MultipleRoutes(size = size, entities = entities)
    } else {
        // Padding comes after background, so the coloured circle fills the full 40dp and the icon
        // is inset inside it.
        Image(
            modifier = Modifier
                .size(size)
                .background(
                    color = colorResource(R.color.perturbation),
                    shape = CircleShape
                )
                .padding(AzureDimens.Padding.medium),
            painter = painterResource(R.drawable.ic_notification_traffic_48dp),
            contentDescription = "",
        )
    }
}

/**
 * Sizes a box from the entity count and paints a MultipleRoutesDrawable into it through the
 * Android native canvas.
 */
@Composable
private fun MultipleRoutes(
    modifier: Modifier = Modifier,
    size: Dp,
    entities: List<AlertEntity>,
) {
    val context = LocalContext.current
    // apply hands the entities to the drawable before any draw call reads them.
    val drawable = MultipleRoutesDrawable(context).apply {
        setEntities(entities)
    }

    // The height assumes two entities per row, and ceil rounds an odd count up; for example, 3
    // entities give 2 rows and 12 give 6.
    val rows = ceil(entities.size / 2f)
    // Each row is half the width tall. With size 40dp and 12 entities this is 20dp × 6 = 120dp.
    // One or two entities give 20dp, which coerceAtLeast below lifts to the full 40dp, so the box
    // is never shorter than it is wide.
    val height = (size / 2f) * rows
    // requiredWidth and requiredHeight ignore the parent's constraints, so a tall multi-route box
    // keeps its computed height even inside a tight row.
    Box(
        modifier = modifier
            .requiredWidth(size)
            .requiredHeight(height.coerceAtLeast(size))
            .drawWithContent {
                val canvas = this.drawContext.canvas
                // Inside this draw lambda, this.size is the DrawScope size in pixels, not the size
                // Dp parameter. Bounds are reset on every draw so the drawable matches the
                // measured box. drawContent is never called, but the Box has no children to lose.
                drawable.setBounds(0, 0, this.size.width.toInt(), this.size.height.toInt())
                drawable.draw(canvas.nativeCanvas)
            }
    )
}

/**
 * Route chips shown by LargeAlert for non-instant alerts. A null list draws nothing. Otherwise
 * each entity becomes a 30dp RouteIcon (29dp visible after the 0.5dp padding on every side), and
 * FlowRow wraps the chips onto new lines when the width runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Entities(
    alert: Alert,
) {
    alert.entities?.let {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.small),
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // routeColor is a string such as "#110000" in the samples, parsed for each icon on
                // every composition.
                it.forEach { entity ->
                    RouteIcon(
                        modifier = Modifier
                            .size(30.dp)
                            .padding(0.5.dp),
                        routeLetter = entity.routeLabel,
                        routeDecoration = entity.routeDecoration,
                        routeColor = ColorUtils.parseColor(entity.routeColor),
                    )
                }
            }
        }
    }
}

/**
 * Small round image next to the date/source text. Only a null sourcePicture falls back to the
 * user's avatar; any non-null value is loaded by Coil, clipped to a circle and faded in.
 * allowHardware(false) asks Coil for a software bitmap.
 */
@Composable
private fun SourceIcon(
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    alert: Alert,
) {
    if (alert.sourcePicture != null) {
        AsyncImage(
            modifier = modifier
                .size(size)
                .clip(CircleShape),
            model = ImageRequest.Builder(LocalContext.current)
                .data(alert.sourcePicture)
                .crossfade(true)
                .allowHardware(false)
                .build(),
            contentDescription = null,
        )
    } else {
        UserAvatar(
            size = size,
            avatar = alert.userAvatar,
        )
    }
}

/**
 * Message body plus an optional tag chip, shared by the compact and large alert layouts.
 */
@Composable
internal fun Content(
    modifier: Modifier = Modifier,
    alert: Alert,
    useSummary: Boolean,
    alertFormatter: AlertFormatter,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // With useSummary, the alert's summary is used and formatMessage only fills in when the
        // summary is null. Without it, the when yields null, so formatMessage always decides the
        // text. If both are null, no text is drawn.
        val summary = when {
            useSummary -> alert.summary
            else -> null
        } ?: alertFormatter.formatMessage(alert)

        // MISC is hidden by mapping it to null. A null tag passes through the else branch
        // unchanged and is hidden too, so only the remaining tags reach Tag.
        val tag = when (alert.tag) {
            Alert.Tag.MISC -> null
            else -> {
                alert.tag
            }
        }

        // The lambda parameter shadows the outer summary and is the non-null value.
        summary?.let { summary ->
            Text(
                text = summary,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        tag?.let {
            Tag(it)
        }
    }
}

/**
 * Alert footer: an optional like button and the comment button, then the overflow menu pushed to
 * the far end by a weighted spacer.
 */
@Composable
private fun Footer(
    alert: Alert,
    onLikeClick: () -> Unit,
    onCommentClick: () -> Unit,
    onTranslateClick: () -> Unit,
    onShareClick: () -> Unit,
    onReportAsSpamClick: () -> Unit,
    onReportAsInappropriateClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.large),
    ) {
        // Likes exist only for instant alerts whose source is not verified; sourceVerified is
        // nullable, and null counts as unverified. The forecast and service samples below
        // therefore show no like button.
        if (alert.isInstant && alert.sourceVerified != true) {
            LikeButton(
                userIsMe = alert.userIsMe,
                likedByMe = alert.likedByMe,
                likesCount = alert.likesCount,
                onLikeClick = onLikeClick,
            )
        }

        // The comment button is shown for every alert type.
        CommentButton(
            commentedByMe = alert.commentedByMe,
            commentsCount = alert.commentsCount,
            onCommentClick = onCommentClick,
        )

        // The weighted spacer takes all leftover width, so MoreMenu sits at the end edge.
        Spacer(modifier = Modifier.weight(1f))

        // Passing null for a report callback removes that menu item. Both report entries follow
        // the same canReport result, so they appear or vanish together.
        MoreMenu(
            onTranslateClick = onTranslateClick,
            onShareClick = onShareClick,
            onReportAsSpamClick = if (alert.canReport()) {
                onReportAsSpamClick
            } else {
                null
            },
            onReportAsInappropriateClick = if (alert.canReport()) {
                onReportAsInappropriateClick
            } else {
                null
            },
        )
    }
}

/**
 * Comment footer: there is no comment button, and the like button is always present, disabled on
 * the viewer's own comment. The weighted spacer pushes the menu to the end as in the alert footer.
 */
@Composable
private fun Footer(
    alertCommentView: AlertCommentView,
    onLikeClick: () -> Unit,
    onTranslateClick: () -> Unit,
    onShareClick: () -> Unit,
    onReportAsSpamClick: () -> Unit,
    onReportAsInappropriateClick: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.Top,
    ) {
        LikeButton(
            userIsMe = alertCommentView.userIsMe,
            likedByMe = alertCommentView.likedByMe,
            likesCount = alertCommentView.likesCount,
            onLikeClick = onLikeClick,
        )

        Spacer(modifier = Modifier.weight(1f))

        MoreMenu(
            onTranslateClick = onTranslateClick,
            onShareClick = onShareClick,
            onReportAsSpamClick = if (alertCommentView.canReport()) {
                onReportAsSpamClick
            } else {
                null
            },
            onReportAsInappropriateClick = if (alertCommentView.canReport()) {
                onReportAsInappropriateClick
            } else {
                null
            },
        )
    }
}

/**
 * The icon switches between filled and outlined to show whether the viewer has commented; the
 * count is shown in parentheses, so a count of 4 renders as (4).
 */
@Composable
private fun CommentButton(
    commentedByMe: Boolean,
    commentsCount: Int,
    onCommentClick: () -> Unit,
) {
    TextButton(
        onClick = onCommentClick,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
        ) {
            Icon(
                modifier = Modifier.size(ButtonDefaults.IconSize),
                imageVector = if (commentedByMe) {
                    Icons.AutoMirrored.Filled.Comment
                } else {
                    Icons.AutoMirrored.Outlined.CommentOutlined
                },
                contentDescription = null,
            )
            Text(
                text = "($commentsCount)",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Disabled rather than hidden when the viewer is the author, so authors still see the count but
 * cannot like their own post. The filled thumb marks likedByMe, and for likesCount 3 the label
 * reads "Utile (3)".
 */
@Composable
private fun LikeButton(
    userIsMe: Boolean,
    likedByMe: Boolean,
    likesCount: Int,
    onLikeClick: () -> Unit,
) {
    TextButton(
        onClick = onLikeClick,
        enabled = !userIsMe,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AzureDimens.Padding.medium),
        ) {
            Icon(
                modifier = Modifier.size(ButtonDefaults.IconSize),
                imageVector = if (likedByMe) {
                    Icons.Filled.ThumbUp
                } else {
                    Icons.Filled.ThumbUpOffAlt
                },
                contentDescription = null,
            )
            Text(
                text = "Utile ($likesCount)",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Overflow menu. Translate and share are always listed; each report entry is listed only when its
 * callback is non-null.
 */
@Composable
private fun MoreMenu(
    modifier: Modifier = Modifier,
    onTranslateClick: () -> Unit,
    onShareClick: () -> Unit,
    onReportAsSpamClick: (() -> Unit)? = null,
    onReportAsInappropriateClick: (() -> Unit)? = null,
) {
    // remember without keys keeps the open flag across recompositions of this menu; it resets to
    // closed if the menu leaves the composition.
    val menuExpanded = remember { mutableStateOf(false) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Tapping the icon toggles the flag, so a second tap while the menu is open closes it.
        IconButton(
            onClick = { menuExpanded.value = !menuExpanded.value },
        ) {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = null,
            )
        }
        // A focusable popup takes input focus, which lets it receive the back key and route it to
        // onDismissRequest.
        DropdownMenu(
            expanded = menuExpanded.value,
            onDismissRequest = { menuExpanded.value = false },
            properties = PopupProperties(focusable = true),
        ) {
            // Every item closes the menu before invoking its callback, so a callback that
            // navigates or opens a dialog does not leave the menu open behind it.
            DropdownMenuItem(
                text = { Text("Traduire") },
                onClick = {
                    menuExpanded.value = false
                    onTranslateClick()
                },
            )
            DropdownMenuItem(
                text = { Text("Partager") },
                onClick = {
                    menuExpanded.value = false
                    onShareClick()
                },
            )
            if (onReportAsSpamClick != null) {
                DropdownMenuItem(
                    text = { Text("Signaler comme spam") },
                    onClick = {
                        menuExpanded.value = false
                        onReportAsSpamClick()
                    },
                )
            }
            if (onReportAsInappropriateClick != null) {
                DropdownMenuItem(
                    text = { Text("Signaler comme abusif") },
                    onClick = {
                        menuExpanded.value = false
                        onReportAsInappropriateClick()
                    },
                )
            }
        }
    }
}

/**
 * Reports are offered only on other people's alerts that are not from a verified source; a null
 * sourceVerified counts as unverified.
 */
private fun Alert.canReport(): Boolean {
    return !this.userIsMe && this.sourceVerified != true
}

/**
 * For comments, only authorship is checked.
 */
private fun AlertCommentView.canReport(): Boolean {
    return !this.userIsMe
}

/**
 * Forecast sample in the compact card. Twelve entities make MultipleRoutes 120dp tall, and because
 * the alert is not instant and is verified, neither a like button nor report items appear.
 */
@Preview(showBackground = true)
@Composable
private fun ForecastAlertPreview() {
    AzureTheme {
        Alert(
            alert = forecastAlert,
            onLikeClick = {},
            onCommentClick = {},
            onTranslateClick = {},
            onShareClick = {},
            onReportAsSpamClick = {},
            onReportAsInappropriateClick = {},
        )
    }
}

/**
 * The same forecast in the large layout: the left visual is dropped and the twelve routes wrap as
 * 30dp chips under the title.
 */
@Preview(showBackground = true)
@Composable
private fun ForecastLargeAlertPreview() {
    AzureTheme {
        LargeAlert(
            alert = forecastAlert,
            onLikeClick = {},
            onCommentClick = {},
            onTranslateClick = {},
            onShareClick = {},
            onReportAsSpamClick = {},
            onReportAsInappropriateClick = {},
        )
    }
}

/**
 * Instant alert in the large layout, so the Entity visual sits beside the title and no chip row is
 * drawn.
 */
@Preview(showBackground = true)
@Composable
private fun InstantLargeAlertPreview() {
    AzureTheme {
        LargeAlert(
            alert = instantAlert,
            onLikeClick = {},
            onCommentClick = {},
            onTranslateClick = {},
            onShareClick = {},
            onReportAsSpamClick = {},
            onReportAsInappropriateClick = {},
        )
    }
}

/**
 * Compact instant alert from another user: the like button, the comment button, both report items
 * and the CROWD_HEAVY tag are all shown.
 */
@Preview(showBackground = true)
@Composable
private fun UserAlertPreview() {
    AzureTheme {
        Alert(
            alert = instantAlert.copy(tag = Alert.Tag.CROWD_HEAVY),
            onLikeClick = {},
            onCommentClick = {},
            onTranslateClick = {},
            onShareClick = {},
            onReportAsSpamClick = {},
            onReportAsInappropriateClick = {},
        )
    }
}

/**
 * Null entities exercise the traffic-icon fallback in Entity.
 */
@Preview(showBackground = true)
@Composable
private fun UserAlertNoTargetPreview() {
    AzureTheme {
        Alert(
            alert = instantAlert.copy(entities = null),
            onLikeClick = {},
            onCommentClick = {},
            onTranslateClick = {},
            onShareClick = {},
            onReportAsSpamClick = {},
            onReportAsInappropriateClick = {},
        )
    }
}

/**
 * A non-null sourcePicture switches SourceIcon to the Coil image branch instead of the user
 * avatar.
 */
@Preview(showBackground = true)
@Composable
private fun UserGarvotiaServiceNoTargetPreview() {
    AzureTheme {
        Alert(
            alert = instantAlert.copy(sourcePicture = ""),
            onLikeClick = {},
            onCommentClick = {},
            onTranslateClick = {},
            onShareClick = {},
            onReportAsSpamClick = {},
            onReportAsInappropriateClick = {},
        )
    }
}

/**
 * Alert written by the viewer: the like button is disabled and both report items are removed from
 * the menu.
 */
@Preview(showBackground = true)
@Composable
private fun UserIsMeAlertPreview() {
    AzureTheme {
        Alert(
            alert = instantAlert.copy(userIsMe = true),
            onLikeClick = {},
            onCommentClick = {},
            onTranslateClick = {},
            onShareClick = {},
            onReportAsSpamClick = {},
            onReportAsInappropriateClick = {},
        )
    }
}

/**
 * Comment by someone else that the viewer already liked: filled thumb, "Utile (10)", and report
 * items present.
 */
@Preview(showBackground = true)
@Composable
private fun AlertCommentPreview(
    modifier: Modifier = Modifier,
) {
    AzureTheme {
        AlertComment(
            alertCommentView = AlertCommentView(
                alertCommentId = "1",
                alertId = "1",
                comment = "Attention, j'ai cassé le tram !",
                createdAt = Date(),
                userIsMe = false,
                likedByMe = true,
                likesCount = 10,
            ),
            onLikeClick = {},
            onTranslateClick = {},
            onShareClick = {},
            onReportAsSpamClick = {},
            onReportAsInappropriateClick = {},
        )
    }
}

/**
 * The viewer's own comment: like is disabled and shows "Utile (0)", and there are no report items.
 */
@Preview(showBackground = true)
@Composable
private fun AlertCommentUserIsMePreview(
    modifier: Modifier = Modifier,
) {
    AzureTheme {
        AlertComment(
            alertCommentView = AlertCommentView(
                alertCommentId = "1",
                alertId = "1",
                comment = "Attention, j'ai cassé le tram !",
                createdAt = Date(),
                userIsMe = true,
                likesCount = 0,
                likedByMe = false,
            ),
            onLikeClick = {},
            onTranslateClick = {},
            onShareClick = {},
            onReportAsSpamClick = {},
            onReportAsInappropriateClick = {},
        )
    }
}

/**
 * Instant sample behind several previews, mostly through copy() with one field changed; its single
 * entity keeps the compact visual a 40dp square.
 */
internal val instantAlert = Alert(
    type = Alert.Type.INSTANT,
    id = "",
    summary = "Embouteillage de tramways ! Plusieurs trams se suivent ligne 1 et roulent très doucement !",
    tag = Alert.Tag.CROWD_HEAVY,
    dateStart = Date(),
    sourceCode = "garvotia-android",
    userName = "Albert",
    userAvatar = 2,
    commentsCount = 4,
    likesCount = 3,
    entities = listOf(
        AlertEntity(
            routeLabel = "A",
            routeColor = "#110000",
            directionLabel = "Chantrerie - Grandes Ecoles",
            stopLabel = "Hôtel de Ville",
        )
    ),
)

/**
 * Verified instant sample: sourceVerified = true hides both the like button and the report items,
 * even though the type is instant.
 */
internal val serviceAlert = Alert(
    type = Alert.Type.INSTANT,
    id = "",
    summary = "Message de service",
    dateStart = Date(),
    sourceCode = "garvotia-manager",
    sourceVerified = true,
    commentsCount = 4,
    likesCount = 3,
)

/**
 * Instant sample written by the viewer, with a single entity that carries only a label and a
 * colour.
 */
internal val instantAlertSimpleEntity = Alert(
    type = Alert.Type.INSTANT,
    id = "",
    dateStart = Date(),
    sourceCode = "garvotia-android",
    tag = Alert.Tag.CROWD_HEAVY,
    userName = "Albert",
    userAvatar = 2,
    userIsMe = true,
    commentsCount = 4,
    likesCount = 3,
    entities = listOf(
        AlertEntity(
            routeLabel = "A",
            routeColor = "#110000",
        )
    ),
)

/**
 * Forecast sample with twelve entities, used to check the tall multi-route box and the chip
 * wrapping.
 */
internal val forecastAlert = Alert(
    type = Alert.Type.FORECAST,
    id = "",
    title = "Travaux rue Charles Roger à Nantes",
    summary = "La ligne C6 est déviée à Nantes à cause de travaux rue Charles Roger jusqu'au 30 août. " +
        "Pour Hermeland, prenez le bus à l'arrêt Raoul Dufy ou Colonac. " +
        "Pour Chantrerie Grandes Ecoles, utilisez les arrêts Colonac ou Raoul Dufy.",
    tag = Alert.Tag.CROWD_HEAVY,
    dateStart = Date(),
    sourceCode = "garvotia-manager",
    sourceLabel = "Garvotia",
    sourceVerified = true,
    commentsCount = 12,
    likesCount = 4,
    likedByMe = true,
    entities = listOf(
        AlertEntity(
            routeLabel = "A",
            routeColor = "#110000",
        ),
        AlertEntity(
            routeLabel = "B",
            routeColor = "#011000",
        ),
        AlertEntity(
            routeLabel = "C",
            routeColor = "#001100",
        ),
        AlertEntity(
            routeLabel = "D",
            routeColor = "#000110",
        ),
        AlertEntity(
            routeLabel = "E",
            routeColor = "#000011",
        ),
        AlertEntity(
            routeLabel = "F",
            routeColor = "#000011",
        ),
        AlertEntity(
            routeLabel = "G",
            routeColor = "#000011",
        ),
        AlertEntity(
            routeLabel = "H",
            routeColor = "#000011",
        ),
        AlertEntity(
            routeLabel = "I",
            routeColor = "#000011",
        ),
        AlertEntity(
            routeLabel = "J",
            routeColor = "#000011",
        ),
        AlertEntity(
            routeLabel = "K",
            routeColor = "#000011",
        ),
        AlertEntity(
            routeLabel = "L",
            routeColor = "#000011",
        ),
    ),
)
