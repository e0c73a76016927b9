/*
 * Callbacks for an object to react when it gains focus (onFocus) and loses it (onBlur).
 */
package net.garvotia.core.ui

interface Focusable {

	fun onFocus()

	fun onBlur()
}
