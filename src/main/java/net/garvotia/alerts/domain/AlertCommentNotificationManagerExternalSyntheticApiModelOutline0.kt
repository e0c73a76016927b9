/*
 * Declares an empty class with no members, fields or behavior.
 */
package net.garvotia.alerts.domain

class AlertCommentNotificationManagerExternalSyntheticApiModelOutline0
