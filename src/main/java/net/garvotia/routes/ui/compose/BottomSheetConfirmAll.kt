/*
 * Holds a lambda that returns true for any BottomSheetPosition it receives.
 */
package net.garvotia.routes.ui.compose

private val confirmAll = { _: BottomSheetPosition -> true }
