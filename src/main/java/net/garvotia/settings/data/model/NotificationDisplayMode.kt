/*
 * Enumerates the two notification display modes, ALWAYS and COMMUTE, without extra data.
 */
package net.garvotia.settings.data.model

enum class NotificationDisplayMode {
    ALWAYS,
    COMMUTE
}
