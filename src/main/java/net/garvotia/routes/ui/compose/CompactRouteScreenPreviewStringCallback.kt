/*
 * Holds a private callback that takes a nullable String, null included, and does nothing.
 */
package net.garvotia.routes.ui.compose

private val CompactRouteScreenPreviewStringCallback: (String?) -> Unit = {}
