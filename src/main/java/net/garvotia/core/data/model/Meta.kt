/*
 * A pair of strings, key and value; equality compares both.
 */
package net.garvotia.core.data.model

data class Meta(
    val key: String,
    val value: String
)
