/*
 * Renders a single-line search field for a top app bar, backed by a query state the caller owns.
 * Each edit writes the new text into that state and forwards it to the search callback. Gaining or
 * losing focus sets the shared search-mode flag and fires the focus or blur callback. While the
 * query is empty, a dimmed placeholder is drawn behind the input.
 */
package net.garvotia.routes.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import net.garvotia.R
import timber.log.Timber

internal class SearchTopAppBarContent(
    private val isInitialCompositionCompleted: MutableState<Boolean>,
    private val searchMode: MutableState<Boolean>,
    private val onFocus: () -> Unit,
    private val onBlur: () -> Unit,
    private val searchQuery: MutableState<String>,
    private val onSearch: (String) -> Unit,
) {

    @Composable
    operator fun invoke() {
        BasicTextField(
            modifier = Modifier
                .fillMaxSize()
                .onFocusChanged { focusState ->
                    // Focus events fired before the first composition has completed are ignored
                    if (!isInitialCompositionCompleted.value) return@onFocusChanged
                    Timber.i("onFocusChanged $focusState")
                    // Focus alone drives the flag. Gaining focus on this field or a child enters
                    // search mode, and losing it leaves search mode.
                    if (focusState.hasFocus) {
                        searchMode.value = true
                        onFocus()
                    } else {
                        searchMode.value = false
                        onBlur()
                    }
                },
            value = searchQuery.value,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Search
            ),
            textStyle = MaterialTheme.typography.bodyMedium,
            singleLine = true,
            onValueChange = {
                searchQuery.value = it
                onSearch(it)
            },
            decorationBox = { innerTextField ->
                Box(
                    contentAlignment = Alignment.CenterStart,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The hint is composed only while the query is empty. It vanishes on the first
                    // typed character and returns whenever the state is reset to an empty string,
                    // as ClearQueryAction does.
                    if (searchQuery.value.isEmpty()) {
                        Text(
                            stringResource(R.string.ui_search),
                            color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // The editable text is drawn after the hint in the same Box, so it sits on top
                    // of it and is start-aligned like the hint.
                    innerTextField()
                }
            }
        )
    }

}
