/*
 * Holds a private search callback that takes a query string and ignores it.
 */
package net.garvotia.routes.ui.compose

private val DirectionsDropDownSearchCallback: (String) -> Unit = {}
