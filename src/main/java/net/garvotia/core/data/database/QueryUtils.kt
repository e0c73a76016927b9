package net.garvotia.core.data.database

/**
 * Provide utils for sql queries.
 */
object QueryUtils {
    /**
     * Returns a [String] in which all single quotes ' are replace with a pair of single
     * quotes. This ensures there is no latent error in a sql query.
     *
     * @param string The [String] to be escaped
     * @return A new escaped [String]
     */
    fun escape(string: String): String {
        return when {
            // Doubling each single quote makes the text safe to place inside a SQL string literal.
            string.contains("'") -> string.replace("'".toRegex(), "''")
            else -> string
        }
    }

    /**
     * Surrounds each element of the [Iterable] with a pair of single quotes, join them
     * with a given [CharSequence] and return the result as a [String].
     *
     * @param separator    The [String] separator used to join each element of the [Iterable]
     * @param iterable The [Iterable] to be processed
     * @return Elements surrounded by quotes joined with a given [CharSequence] as a [String]
     */
    fun join(separator: CharSequence, iterable: Iterable<Any>?): String {
        // A null iterable gives an empty string, and so does an empty one; items are escaped
        // before quoting.
        iterable ?: return ""
        return buildString {
            var flag = true
            for (item in iterable) {
                // The separator goes before every item but the first, so ("a", "b") with ", "
                // gives 'a', 'b'.
                if (flag) flag = false else append(separator)
                append("'")
                append(escape(item.toString()))
                append("'")
            }
        }
    }

    /**
     * Loads a query resource file, dropping its "--" comment lines.
     */
    @Synchronized
    fun loadQuery(file: String): String {
        // Reads from the class loader resources, not Android assets; a missing file throws
        // IllegalStateException.
        return QueryUtils::class.java.classLoader
            ?.getResource(file)
            ?.openStream()
            ?.reader()
            ?.readLines()
            ?.mapNotNull {
                // Only lines starting with "--" in the first column are dropped; indented or
                // trailing comments stay.
                it.takeUnless { it.startsWith("--") }
            }
            ?.joinToString("\n")
            ?: throw IllegalStateException("No query file found for $file")
    }
}
