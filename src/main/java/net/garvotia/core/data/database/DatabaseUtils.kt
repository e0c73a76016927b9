/*
 * Declares an empty object that holds no members or state.
 */
package net.garvotia.core.data.database

object DatabaseUtils
