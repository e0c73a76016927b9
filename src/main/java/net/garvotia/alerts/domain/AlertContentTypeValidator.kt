/*
 * Accepts content only when it is non-null and holds something besides digits, dots, commas and
 * whitespace.
 */
package net.garvotia.alerts.domain

class AlertContentTypeValidator : AlertValidator {

    companion object {
        private val REGEX = "^[\\d\\.,\\s]*$".toRegex()
    }

    override fun validate(content: String?): Boolean {
        return content != null && !REGEX.matches(content)
    }
}
