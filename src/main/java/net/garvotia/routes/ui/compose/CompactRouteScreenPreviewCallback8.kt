/*
 * Holds a private callback with no arguments and an empty body.
 */
package net.garvotia.routes.ui.compose

private val CompactRouteScreenPreviewCallback8: () -> Unit = { }
