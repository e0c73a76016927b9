/*
 * Holds a private callback with no arguments whose body does nothing.
 */
package net.garvotia.routes.ui.compose

private val CompactRouteScreenPreviewCallback2: () -> Unit = { }
