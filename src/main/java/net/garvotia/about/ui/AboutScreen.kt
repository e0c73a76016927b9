/*
 * Renders the About screen as one vertically scrolling column of sections: a header, the latest
 * changelog, the author card, contact links, information text, licence links and, once unlocked, a
 * debug panel. AboutScreen owns the screen's one piece of shared UI state, a flag that Header sets
 * through its callback after repeated icon taps; that flag decides whether MetaData is composed.
 * MetaData then builds a plain key-value text report off the main thread from database metas,
 * update, account, token, analytics, preference and widget values, writing each line through the
 * private StringBuilder.append helper. Navigation, feedback and licence actions arrive as
 * callbacks and are only forwarded.
 */
package net.garvotia.about.ui

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garvotia.R
import net.garvotia.about.data.file.ChangeLogFileGateway
import net.garvotia.appwidget.ui.WidgetProvider
import net.garvotia.core.data.UserTokenRepository
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.ui.ActionItem
import net.garvotia.core.ui.ImageText
import net.garvotia.core.ui.OverflowMode
import net.garvotia.core.ui.compose.BaseScaffold
import net.garvotia.core.ui.compose.SectionTitle
import net.garvotia.core.ui.compose.ShapedColum
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme
import net.garvotia.core.ui.theme.AzureTypography
import net.garvotia.settings.data.PrefUtils
import net.garvotia.settings.domain.AccountManager
import net.garvotia.updater.domain.UpdateHelper

@Composable
private fun Header(
    onMetaDataShow: () -> Unit
) {
    // The debug metadata shows up once the icon has been tapped seven times.
    var debugClickCounter by remember { mutableStateOf(0) }
    // Derived from the counter, so it turns true when the count reaches 7 and stays true for every
    // later tap.
    val isDebugVisible by remember { derivedStateOf { debugClickCounter >= 7 } }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // No indication is passed with this source, so the hidden taps show no ripple or other
        // visual feedback.
        val iconInteractionSource = remember { MutableInteractionSource() }
        // Clip is first in the modifier chain, so the background color drawn later is cut to a
        // circle. In onClick the counter is raised before the check, so tap 7 (count 7 ≥ 7) calls
        // onMetaDataShow. Every later tap calls it again, which does no harm because the callback
        // only sets a flag.
        Image(
            painter = painterResource(id = R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier
                .clip(shape = CircleShape)
                .scale(1.4f)
                .size(72.dp)
                .clickable(
                    interactionSource = iconInteractionSource,
                    indication = null,
                    onClick = {
                        debugClickCounter++
                        if (isDebugVisible) {
                            onMetaDataShow()
                        }
                    }
                )
                .background(colorResource(id = R.color.acapulco))
                .shadow(elevation = 8.dp)
        )
        // The version is a literal passed into the format_version pattern, not read from package
        // info.
        Text(
            text = stringResource(R.string.format_version, "5.2.0"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = AzureTypography.typography.bodyMedium
        )
        // The title sits between two quote images, centered vertically in one row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.quote_left),
                contentDescription = null
            )
            Text(
                text = stringResource(id = R.string.version_name),
                style = AzureTypography.typography.titleMedium
            )
            Image(
                painter = painterResource(R.drawable.quote_right),
                contentDescription = null
            )
        }
    }
}

/**
 * Shows only the section title until the report is ready, because metaData starts null and the
 * Surface is composed only after the background build assigns it.
 */
@Composable
fun MetaData() {
    SectionTitle(title = "Debug")

    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    var metaData by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the report is built once each time this composable enters composition and
    // not on recompositions; leaving and re-entering rebuilds it. The build runs on Dispatchers.IO
    // because it reads the database, preferences, the account and the widget manager.
    LaunchedEffect(Unit) {
        coroutineScope.launch {
            metaData = withContext(Dispatchers.IO) {
                buildMetaData(context)
            }
        }
    }

    metaData?.let {
        Surface(
            modifier = Modifier
                .padding(horizontal = AzureDimens.Padding.horizontal),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer
        ) {
            // SelectionContainer lets the user select and copy the report text.
            SelectionContainer {
                Text(
                    text = it,
                    modifier = Modifier.padding(AzureDimens.Padding.large),
                    style = AzureTypography.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Each callback is forwarded unchanged; the feedback one is reachable only through a menu item
 * that always sits in the overflow.
 */
@Composable
fun AboutScreen(
    onUpNavigationClick: () -> Unit,
    onFeedbackMenuClick: () -> Unit,
    onMoreChangeLogClick: () -> Unit,
    onLicenceClick: () -> Unit,
    onIconsClick: () -> Unit
) {
    BaseScaffold(
        title = stringResource(R.string.ui_nav_about),
        onUpNavigationClick = onUpNavigationClick,
        menuItems = listOf(
            ActionItem(
                nameRes = R.string.ui_feedback,
                overflowMode = OverflowMode.ALWAYS_OVERFLOW,
                doAction = onFeedbackMenuClick
            )
        )
    ) {
        // Remembered inside the scaffold content, so the debug panel stays open across
        // recompositions but starts hidden each time the screen enters composition again.
        var isMetaDataVisible: Boolean by remember { mutableStateOf(false) }

        // Scaffold insets are applied before verticalScroll, so the scroll area sits inside them,
        // while the vertical padding added after it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(it)
                .verticalScroll(rememberScrollState())
                .padding(vertical = AzureDimens.Padding.large)
        ) {
            Header(onMetaDataShow = {
                isMetaDataVisible = true
            })
            ChangeLog(onMoreChangeLogClick = onMoreChangeLogClick)
            MadeBy()
            Communicate()
            Information()
            Licenses(onLicenceClick = onLicenceClick, onIconsClick = onIconsClick)
            // Placed last, so the debug panel appears at the bottom and the user has to scroll
            // down to see it.
            if (isMetaDataVisible) MetaData()
        }
    }
}

/**
 * Lists the entries of only the first changelog the gateway returns, with a button that leads to
 * the rest.
 */
@Composable
fun ChangeLog(
    onMoreChangeLogClick: () -> Unit
) {
    SectionTitle(
        titleResId = R.string.ui_about_whatsNew
    )

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AzureDimens.Padding.horizontal),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer
    ) {
        Column(
            modifier = Modifier.padding(AzureDimens.Padding.large),
            verticalArrangement = Arrangement.spacedBy(AzureDimens.Padding.small)
        ) {
            // The changelog file is read during composition, so it is read again whenever this
            // section recomposes. Kotlin's first() throws on an empty list, so the gateway must
            // return at least one changelog.
            val changeLog = ChangeLogFileGateway().getChangeLogs(LocalContext.current).first()
            for (change in changeLog.changes) {
                ChangeLogText(text = change)
            }
            Button(
                onClick = onMoreChangeLogClick,
                modifier = Modifier.padding(top = AzureDimens.Padding.large),
                colors = ButtonDefaults.filledTonalButtonColors()
            ) {
                Text(text = stringResource(R.string.ui_about_moreChangelog))
            }
        }
    }

}

/**
 * Splits a changelog line into a leading emoji and its message, and uses the default emoji literal
 * when the line has none.
 */
@Composable
private fun ChangeLogText(
    modifier: Modifier = Modifier,
    text: String
) {
    // Example: "🎉 New widget" starts with a character above Latin-1, so the split with limit 2
    // gives ["🎉", "New widget"]. "Fix crash" starts with 'F', so it becomes the default emoji plus
    // the whole text.
    val (emoji, message) =
        if (isEmoji(text.split(" ")[0])) text.split(" ", limit = 2)
        else listOf("⭐️", text)
    // Top alignment keeps the emoji level with the first line when the message wraps.
    Row(
        modifier = modifier.padding(AzureDimens.Padding.small),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The explicit fontSize overrides the style's size, so the emoji renders larger than the
        // message.
        Text(
            text = emoji,
            fontSize = 20.sp,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// Any first character beyond Latin-1 is taken as an emoji.
private fun isEmoji(s: String): Boolean {
    // Example: 'é' (0xE9) does not count, while a Cyrillic letter or the first surrogate of an
    // emoji does, so a line that starts with a non-Latin word also has that word shown as its
    // emoji.
    return s.first() > 0xFF.toChar()
}

/**
 * A single ImageText card with an avatar, a name, a handle and a profile url, styled with the same
 * surface color and large shape as the other sections.
 */
@Composable
fun MadeBy() {
    SectionTitle(
        titleResId = R.string.ui_about_author_title
    )

    ImageText(
        modifier = Modifier
            .padding(horizontal = AzureDimens.Padding.horizontal),
        painter = painterResource(id = R.drawable.avatar_romain),
        color = MaterialTheme.colorScheme.surfaceContainer,
        shape = MaterialTheme.shapes.large,
        title = "Alex Martin",
        subtitle = "@alexmartin",
        url = "https://www.twitter.com/alexmartin"
    )
}

@Composable
fun Communicate() {
    SectionTitle(
        titleResId = R.string.ui_about_communicate_title
    )

    // Four contact rows, each with its own brand color and a rectangle shape, stacked inside
    // ShapedColum.
    ShapedColum(
        modifier = Modifier
            .padding(horizontal = AzureDimens.Padding.horizontal),
    ) {
        // The mailto link reuses the displayed address resource, so changing that one string
        // updates both the text and the link.
        ImageText(
            painter = painterResource(id = R.drawable.ic_email),
            color = colorResource(id = R.color.green_leaf),
            shape = RectangleShape,
            title = stringResource(id = R.string.ui_about_communicate_email),
            subtitle = stringResource(id = R.string.author_email),
            url = "mailto:${stringResource(id = R.string.author_email)}"
        )
        ImageText(
            painter = painterResource(id = R.drawable.ic_github),
            color = colorResource(id = R.color.bluewood),
            shape = RectangleShape,
            title = stringResource(id = R.string.ui_about_communicate_github),
            subtitle = stringResource(id = R.string.ui_about_communicate_github_name),
            url = stringResource(id = R.string.ui_about_communicate_github_url)
        )
        ImageText(
            painter = painterResource(id = R.drawable.ic_reddit),
            color = colorResource(id = R.color.orange_peel),
            shape = RectangleShape,
            title = stringResource(id = R.string.ui_about_communicate_reddit),
            subtitle = stringResource(id = R.string.ui_about_communicate_reddit_name),
            url = stringResource(id = R.string.ui_about_communicate_reddit_url)
        )
        ImageText(
            painter = painterResource(id = R.drawable.ic_telegram),
            color = colorResource(id = R.color.mariner),
            shape = RectangleShape,
            title = stringResource(id = R.string.ui_about_communicate_telegram),
            subtitle = stringResource(id = R.string.ui_about_communicate_telegram_name),
            url = stringResource(id = R.string.ui_about_communicate_telegram_url)
        )
    }
}

@Composable
fun Information() {
    SectionTitle(
        titleResId = R.string.ui_about_information_title
    )

    // Modifier order matters here: the outer padding keeps the background off the screen edges,
    // and the inner padding insets the text within the rounded background.
    Text(
        text = stringResource(id = R.string.ui_about_information_text),
        modifier = Modifier
            .padding(horizontal = AzureDimens.Padding.horizontal)
            .background(MaterialTheme.colorScheme.surfaceContainer, shape = MaterialTheme.shapes.large)
            .padding(AzureDimens.Padding.large),
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Both rows share the teal tint, and each one only forwards its tap to the matching callback.
 */
@Composable
fun Licenses(
    onLicenceClick: () -> Unit,
    onIconsClick: () -> Unit
) {
    SectionTitle(
        titleResId = R.string.ui_about_licences_title
    )

    ShapedColum(
        modifier = Modifier
            .padding(horizontal = AzureDimens.Padding.horizontal),
    ) {
        // The value ShapedColum passes to its content is used as each row's background color.
        ImageText(
            modifier = Modifier
                .clickable(onClick = onLicenceClick),
            painter = painterResource(id = R.drawable.ic_licenses),
            color = it,
            tintColor = colorResource(id = R.color.md_teal_500),
            title = stringResource(id = R.string.ui_about_licences_libraries)
        )
        ImageText(
            modifier = Modifier
                .clickable(onClick = onIconsClick),
            painter = painterResource(id = R.drawable.ic_icons),
            color = it,
            tintColor = colorResource(id = R.color.md_teal_500),
            title = stringResource(id = R.string.ui_about_licences_icons)
        )
    }
}

/**
 * Builds metadata informations.
 */
private fun buildMetaData(context: Context): String {
    // Each line has the form "key : value", for example "widget.ids : [3, 7]". Database metas come
    // first, in the order the gateway returns them, followed by the fixed keys. trim() drops the
    // newline left after the last line.
    return buildString {
        MetaDatabaseGateway().getMetas()
            .forEach { append(it.key, it.value) }

        val databaseChecker = UpdateHelper()
        val currentVersion = databaseChecker.getCurrentVersion(context)
        val primaryAccount = AccountManager(context).getPrimaryAccount()
        val userToken = UserTokenRepository().read(context, primaryAccount)
        val firebaseId = FirebaseAnalytics.getInstance(context).firebaseInstanceId

        append("settings.database.version", currentVersion)
        // These two buildconfig entries are literals, unlike the settings version read from
        // UpdateHelper above.
        append("buildconfig.database.version", 1141)
        append("buildconfig.database.file", "data-11.41.db")
        append("dailyTraffic.lastActivation", PrefUtils.getDailyTrafficLastActivation(context))
        append("dailyTraffic.lastExecution", PrefUtils.getDailyTrafficLastExecution(context))

        append("userToken", userToken)
        append("firebaseId.id", firebaseId)

        // contentToString renders the array as a bracketed list, which is "[]" when no widget is
        // placed.
        append("widget.ids", getWidgetIds(context).contentToString())
        append("widget.lastExecution", PrefUtils.getWidgetLastExecution(context))
        append("widget.nextExecution", PrefUtils.getWidgetNextExecution(context))

    }.trim()
}



/**
 * Returns the ids of every widget instance bound to WidgetProvider on this device.
 */
private fun getWidgetIds(context: Context): IntArray {
    val appWidgetManager = AppWidgetManager.getInstance(context)

    return appWidgetManager.getAppWidgetIds(
        android.content.ComponentName(
            context,
            WidgetProvider::class.java
        )
    )
}

/**
 * The two-argument append calls in buildMetaData resolve to this extension because StringBuilder
 * has no append(String, Any?) overload of its own. A null value is written as the text "null", and
 * the builder is returned so calls can be chained.
 */
private fun StringBuilder.append(key: String, value: Any?): StringBuilder {
    return this.append(key)
        .append(" : ")
        .append(value)
        .append("\n")
}

/**
 * Wraps the screen in AzureTheme with no-op callbacks, so it renders without any navigation wired
 * up.
 */
@Composable
private fun AboutScreenPreview() {
    AzureTheme {
        AboutScreen(
            onUpNavigationClick = {},
            onFeedbackMenuClick = {},
            onMoreChangeLogClick = {},
            onLicenceClick = {},
            onIconsClick = {}
        )
    }
}
