package net.garvotia.routes.ui.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates the initial, empty search query state
 */
internal object SearchQueryState : () -> MutableState<String> {
    /**
     * Each call returns a new state holding an empty query.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
