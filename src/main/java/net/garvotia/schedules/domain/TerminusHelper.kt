/*
 * Gives each new terminus string a one-character label in first-seen order, starting at MIN_LETTER
 * and moving up one character each time. Labels last until clear resets both the map and the
 * counter.
 */
package net.garvotia.schedules.domain

class TerminusHelper {

    private val letterMap = mutableMapOf<String, String>()
    private var currentLetter = MIN_LETTER

    fun getTerminusLetter(terminus: String): String? {
        if (!letterMap.containsKey(terminus)) {
            letterMap[terminus] = currentLetter.toString()
            currentLetter++
        }
        return letterMap[terminus]
    }

    /**
     * Returns the live map itself, so later labels appear through it.
     */
    fun getTerminus(): Map<String, String> = letterMap

    fun clear() {
        letterMap.clear()
        currentLetter = MIN_LETTER
    }

    fun isEmpty(): Boolean = letterMap.isEmpty()

    companion object {
        private const val MIN_LETTER = '➊'
    }
}
