/*
 * Wraps Cursor column reads so that an out-of-range or SQL NULL column gives back a caller default
 * or null instead of the raw getter's result. Every public extension delegates to one of two
 * private helpers and passes the matching Cursor getter by reference.
 */
package net.garvotia.data.gateway.database

import android.database.Cursor

private fun <X> Cursor.getOrDefault(columnIndex: Int, function: (Int) -> X, defaultValue: X): X {
    // The bounds check runs first: with 3 columns, index 5 returns the default without calling
    // isNull.
    return if (columnCount <= columnIndex || isNull(columnIndex)) defaultValue else function(columnIndex)
}

fun Cursor.getLong(columnIndex: Int, defaultValue: Long): Long {
    return getOrDefault(columnIndex, this::getLong, defaultValue)
}

fun Cursor.getInt(columnIndex: Int, defaultValue: Int): Int {
    return getOrDefault(columnIndex, this::getInt, defaultValue)
}

fun Cursor.getDouble(columnIndex: Int, defaultValue: Double): Double {
    return getOrDefault(columnIndex, this::getDouble, defaultValue)
}

private fun <X> Cursor.getOrNull(columnIndex: Int, function: (Int) -> X): X? {
    return if (columnCount <= columnIndex || isNull(columnIndex)) null else function(columnIndex)
}

fun Cursor.getStringOrNull(columnIndex: Int): String? {
    return getOrNull(columnIndex, this::getString)
}

fun Cursor.getLongOrNull(columnIndex: Int): Long? {
    return getOrNull(columnIndex, this::getLong)
}

fun Cursor.getIntegerOrNull(columnIndex: Int): Int? {
    return getOrNull(columnIndex, this::getInt)
}

fun Cursor.getDoubleOrNull(columnIndex: Int): Double? {
    return getOrNull(columnIndex, this::getDouble)
}
