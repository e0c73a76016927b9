package net.garvotia.routes.data.model

import java.util.Date
import net.garvotia.alerts.data.model.Alert

sealed class NoteItem {

    data class ServiceNoteItem(val date: Date) : NoteItem()

    data class ResumingServiceNoteItem(val date: Date) : NoteItem()

    data class InfoNoteItem(
        val source: String?,
        val content: String?,
        val isRead: Boolean,
        val alert: Alert,
    ) : NoteItem()
}
