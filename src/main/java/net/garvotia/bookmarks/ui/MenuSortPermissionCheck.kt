package net.garvotia.bookmarks.ui

import net.garvotia.core.domain.LocationUtils
import net.garvotia.core.domain.PermissionUtils

/**
 * On ne peut pas trier par position si les permissions ne sont pas accordées
 * et si la localisation ne peut pas être récupérée
 */
internal class MenuSortPermissionCheck(
    private val sortOrder: Int,
    private val force: Boolean,
    private val fragment: BookmarksFragment
) {
    operator fun invoke(): Boolean {
        // Only sortOrder 1 is checked, and force skips both checks.
        if (sortOrder == 1 && !force) {
            if (!PermissionUtils.checkLocationPermission(fragment.requireContext())) {
                // Returns false while the permission request is pending, so no sort happens yet.
                PermissionUtils.requestNeededPermissions(fragment, 1)
                return false
            }

            if (!LocationUtils.hasLocationAvailable(fragment.requireActivity())) {
                // Location is unavailable even though permission is granted, so the dialog is
                // shown with the same request code.
                fragment.showLocationDisabledDialog(1)
                return false
            }
        }

        return true
    }
}
