/*
 * Callback with one method for each outcome of a permission request.
 */
package net.garvotia.core.domain

interface PermissionResponse {
    fun permissionGranted()
    fun permissionDenied()
}
