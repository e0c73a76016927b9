/*
 * Error with a numeric code and optional tag; its message appends the tag in parentheses.
 */
package net.garvotia.itineraries.domain

class PlannerException(
    val code: Int,
    val tag: String? = null,
    message: String? = null
) : Exception("$message ($tag)")
