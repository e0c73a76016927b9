/*
 * Contract for checking a possibly null alert message; true means the message is acceptable.
 */
package net.garvotia.alerts.domain

interface AlertValidator {
    fun validate(message: String?): Boolean
}
