/*
 * Reports whether the app holds location access, answering true only when both the coarse and the
 * fine location permissions are granted.
 */
package kit.mapp.internal.utils

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.core.content.ContextCompat

internal object PermissionUtils {

    fun checkLocationPermission(context: Context): Boolean =
        checkPermission(context, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)

    /**
     * Checks every given permission through ContextCompat and stops at the first one that is not
     * granted; with no permissions passed, all() returns true.
     */
    private fun checkPermission(context: Context, vararg permissions: String) =
        permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PERMISSION_GRANTED
        }
}
