/*
 * Exception subclass that carries only a caller-supplied message, with no cause.
 */
package net.garvotia.updater.domain

class DatabaseNotFoundException(message: String) : Exception(message)
