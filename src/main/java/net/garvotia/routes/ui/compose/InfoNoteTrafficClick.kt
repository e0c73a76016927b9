/*
 * Passes the note's alert to onTrafficClick; the note must be an InfoNoteItem or the cast throws.
 */
package net.garvotia.routes.ui.compose

import net.garvotia.alerts.data.model.Alert
import net.garvotia.routes.data.model.NoteItem

private class InfoNoteTrafficClick(
    private val onTrafficClick: (Alert) -> Unit,
    private val note: NoteItem,
) : () -> Unit {
    override fun invoke() {
        onTrafficClick((note as NoteItem.InfoNoteItem).alert)
    }
}
