/*
 * Action that moves keyboard focus to a target and then scrolls that target into view.
 */
package net.garvotia.alerts.ui.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
private class FocusAndBringIntoView(
    private val focusRequester: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val bringIntoViewRequester: BringIntoViewRequester
) : () -> Unit {
    override fun invoke() {
        focusRequester.requestFocus()
        // bringIntoView is a suspend function, so it is launched in the given scope and invoke
        // returns before the scroll ends, after focus was already requested.
        coroutineScope.launch {
            bringIntoViewRequester.bringIntoView()
        }
    }
}
