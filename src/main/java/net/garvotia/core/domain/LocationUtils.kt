/*
 * Checks, without a controller instance, that location permission is granted and the GPS or
 * network provider is enabled. Unlike the controller's check, it does not need a last known fix.
 * Every failure is logged through CrashlyticsUtils and answered with false.
 */
package net.garvotia.core.domain

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import timber.log.Timber

object LocationUtils {
    fun hasLocationAvailable(activity: Activity): Boolean {
        Timber.d("hasLocationAvailable")
        return if (PermissionUtils.checkLocationPermission(activity)) {
            // Any exception, including one from getSystemService, is logged and yields false.
            try {
                val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gps_enabled = lm.safeIsProviderEnabled(LocationManager.GPS_PROVIDER)
                val network_enabled = lm.safeIsProviderEnabled(LocationManager.NETWORK_PROVIDER)

                val locationAvailable = if (gps_enabled || network_enabled) {
                    true
                } else {
                    false
                }

                if (locationAvailable) {
                    Timber.v("> location is available")
                } else {
                    Timber.v("> location is not available")
                }
                locationAvailable
            }
            catch (e: Throwable) {
                CrashlyticsUtils.logException(e)
                false
            }
        } else {
            Timber.v("> location is not enabled")
            false
        }
    }

    /**
     * A provider whose state query throws counts as disabled, so the other provider can still make
     * the result true.
     */
    private fun LocationManager.safeIsProviderEnabled(provider: String): Boolean {
        return try {
            isProviderEnabled(provider)
        } catch (e: Throwable) {
            CrashlyticsUtils.logException(e)
            false
        }
    }
}
