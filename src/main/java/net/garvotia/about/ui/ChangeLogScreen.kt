/*
 * Shows a scrollable list of change log entries, each with its version, date and a row per change,
 * and reports taps on an entry through a callback. ChangeLogScreen fetches the entries from
 * ChangeLogFileGateway and lays out each one. ChangeLogText splits each change string into a
 * bullet and a message, using isEmoji to decide whether the first word can serve as the bullet.
 */
package net.garvotia.about.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.garvotia.about.data.file.ChangeLogFileGateway
import net.garvotia.about.data.model.ChangeLog
import net.garvotia.core.ui.theme.AzureDimens
import net.garvotia.core.ui.theme.AzureTheme

/**
 * The caller's contentPaddingValues is applied inside each entry rather than around the list, so
 * the horizontal padding does not shrink the clickable area.
 */
@Composable
fun ChangeLogScreen(
    contentPaddingValues: PaddingValues = PaddingValues(
        horizontal = AzureDimens.Padding.horizontal
    ),
    onChangeLogClick: (changeLog: ChangeLog) -> Unit
) {
    // The entries come from the gateway using the current Android context. Their order in the
    // returned list is the order they appear on screen.
    val changeLogs = ChangeLogFileGateway().getChangeLogs(LocalContext.current)

    Column(
        modifier = Modifier
            .padding(top = AzureDimens.Padding.large)
    ) {
        val listState = rememberLazyListState()

        AnimatedVisibility(visible = listState.canScrollBackward) {
        }

        // This connection lets the LazyColumn pass scroll deltas to a View-based scrolling parent
        // that hosts this composable, such as a collapsing toolbar.
        val nestedScrollInteropConnection = rememberNestedScrollInteropConnection()

        LazyColumn(
            modifier = Modifier
                .nestedScroll(nestedScrollInteropConnection),
            state = listState,
        ) {
            items(changeLogs.size) { idx ->
                val log = changeLogs[idx]

                // clickable comes before both padding calls, so the whole padded entry responds to
                // taps and shows the ripple.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = { onChangeLogClick(log) })
                        .padding(contentPaddingValues)
                        .padding(vertical = AzureDimens.Padding.large)
                ) {
                    Text(
                        text = log.version,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = log.date,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    log.changes.forEach { change ->
                        ChangeLogText(
                            text = change
                        )
                    }
                }

                // Dividers go only between entries. With three logs, dividers follow idx 0 and 1
                // but not idx 2.
                if (idx < changeLogs.size - 1) {
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun ChangeLogText(
    modifier: Modifier = Modifier,
    text: String
) {
    // A leading emoji is used as the bullet, otherwise a default bullet is added
    val (emoji, message) = run {
        // Each change must start with a non-empty word, because isEmoji calls first() on it, and
        // first() throws on an empty string.
        val startChar = text.split(" ")[0]
        if (startChar.isEmoji()) {
            // With limit 2, "🚀 Faster sync" yields "🚀" and "Faster sync". A single word with no
            // space yields only one element, which breaks the two-value destructuring.
            text.split(" ", limit = 2)
        } else {
            listOf("\u25CF\uFE0F ", text)
        }
    }

    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = modifier.padding(vertical = 6.dp)
    ) {
        // The minimum width keeps narrow and wide bullets in a column of equal width, so the
        // messages line up.
        Text(
            text = emoji,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = modifier
                .defaultMinSize(minWidth = 20.dp)
        )
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * The check only looks at the first char. Anything above the Latin-1 range counts, such as the
 * high surrogate 0xD83D that starts many emoji, while "A" (0x41) does not.
 */
private fun String.isEmoji(): Boolean {
    return first() > 0xFF.toChar()
}

@Composable
@Preview
private fun ChangeLogScreenPreview() {
    // The theme wrapper lets the MaterialTheme colors and typography resolve in the preview.
    AzureTheme {
        ChangeLogScreen(
            onChangeLogClick = {}
        )
    }
}
