/*
 * Accepts an alert message only when it holds more than two words.
 */
package net.garvotia.alerts.domain

import java.util.StringTokenizer

class AlertSizeValidator : AlertValidator {
    override fun validate(message: String?): Boolean {
        if (message == null) return false
        // Counts whitespace-separated tokens, so "bus is late" (3) passes, while "bus late" (2)
        // and a blank string fail.
        return StringTokenizer(message).countTokens() > 2
    }
}
