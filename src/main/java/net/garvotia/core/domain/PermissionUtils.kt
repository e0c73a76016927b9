package net.garvotia.core.domain

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.garvotia.R
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Helpers that check and request runtime permissions and system settings for location,
 * notifications and exact alarms.
 */
object PermissionUtils {

    /**
     * Request for location permissions.
     * @param activity the parent [Activity]
     * @param requestCode application specific request code to match with a result reported to onRequestPermissionsResult(int, String[], int[])
     */
    fun requestNeededPermissions(activity: Activity?, requestCode: Int = 1) {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Throws if activity is null, despite the nullable parameter.
        ActivityCompat.requestPermissions(activity!!, permissions, requestCode)
    }

    /**
     * Request for location permissions.
     * @param fragment the parent [Fragment]
     * @param requestCode application specific request code to match with a result reported to onRequestPermissionsResult(int, String[], int[])
     */
    fun requestNeededPermissions(fragment: Fragment, requestCode: Int) {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        fragment.requestPermissions(permissions, requestCode)
    }

    /**
     * Request for notifications permissions.
     * @param fragment the parent [Fragment]
     */
    fun requestNotificationPermissions(fragment: Fragment, requestCode: Int) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            fragment.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
        } else {
            // Below API 33 no dialog is shown; the fragment's result handler is called at once
            // with a single granted result and an empty permission array, so handlers must not
            // index the permissions array.
            val grantResults = intArrayOf(PackageManager.PERMISSION_GRANTED)
            fragment.onRequestPermissionsResult(requestCode, arrayOf(), grantResults)
        }
    }

    /**
     * Request for alarms permissions.
     * @param fragment the parent [Fragment]
     */
    fun requestAlarmPermissions(fragment: Fragment, requestCode: Int) {
        // From API 31 exact alarms are granted in a system settings screen, whose outcome arrives
        // in onActivityResult, not onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            fragment.startActivityForResult(intent, requestCode)
        } else {
            // Below API 31 exact alarms need no grant, so a granted result is delivered straight
            // to the fragment.
            val grantResults = intArrayOf(PackageManager.PERMISSION_GRANTED)
            fragment.onRequestPermissionsResult(requestCode, arrayOf(), grantResults)
        }
    }

    /**
     * Request for location permissions.
     * @param resultLauncher the result launcher
     */
    fun requestLocationPermissions(resultLauncher: ActivityResultLauncher<String>) {
        resultLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Request for notifications permissions.
     * @param resultLauncher the result launcher
     */
    fun requestNotificationPermissions(resultLauncher: ActivityResultLauncher<String>, callback: (Boolean) -> Unit) {
        // Below API 33 the launcher is never used; the callback runs at once with false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            callback.invoke(false)
        }
    }

    /**
     * Display a dialog to request to enable notifications
     * @param context the [Context] used to start the system settings
     */
    fun displayNotificationRequestDialog(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.ui_permission_notification_enable_dialog_title)
            .setMessage(R.string.ui_permission_notification_enable_dialog_message)
            .setPositiveButton(R.string.ui_permission_enable_dialog_positive) { _, _ ->
                startApplicationDetailsSettings(context)
            }
            .setNegativeButton(R.string.ui_permission_enable_dialog_cancel) { _, _ -> }
            .show()
    }

    /**
     * Checks the permissions for location.
     * @param context the context
     * @return [Boolean] indicating whether we have permission to use location services
     */
    fun checkLocationPermission(context: Context?): Boolean {
        // Both fine and coarse location must be granted for this to return true.
        return checkPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    /**
     * Checks the permissions for notifications
     * @param context the context
     * @return [Boolean] indicating whether we have permission to display notifications
     */
    fun checkNotificationPermission(context: Context): Boolean {
        // API 33 and up check the runtime permission; API 24 to 32 check the user's app-level
        // notification switch; older versions always report true.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                checkPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.areNotificationsEnabled()
            }
            else ->
                true
        }
    }

    /**
     * Checks the permissions for alarms
     * @param context the context
     * @return [Boolean] indicating whether we have permission to schedule exact alarms
     */
    fun checkAlarmPermission(context: Context): Boolean {
        // API 34 and up check USE_EXACT_ALARM; API 31 to 33 ask AlarmManager whether exact alarms
        // may be scheduled; older versions always report true.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                checkPermission(context, "android.permission.USE_EXACT_ALARM")
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.canScheduleExactAlarms()
            }
            else ->
                true
        }
    }

    /**
     * Checks the given permissions.
     * @param context the context
     * @param manifestPermission the permissions
     * @return `true` if all the permissions are granted
     */
    fun checkPermission(
        context: Context?,
        vararg manifestPermission: String?
    ): Boolean {
        // Returns true for an empty list. Throws if context or any permission is null.
        return manifestPermission.all {
            ContextCompat.checkSelfPermission(
                context!!,
                it!!
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Whether the location permission is not granted and no rationale should be shown.
     * @param activity the parent [Activity]
     * @return `true` if we should show a request to enable the location services
     */
    fun isLocationPermissionBlocked(activity: Activity): Boolean {
        // Rationale is false both before the first request and after a permanent denial, so a
        // permission that was never asked also counts as blocked.
        val shouldShowRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.ACCESS_FINE_LOCATION
        )

        return !checkLocationPermission(activity) && !shouldShowRequestRationale
    }

    /**
     * Whether the notification permission is not granted and no rationale should be shown.
     * @param activity the parent [Activity]
     * @return `true` if we should show a request to enable notifications
     */
    fun isNotificationPermissionBlocked(activity: Activity): Boolean {
        // Below API 33 there is no runtime permission to explain, so only the app-level
        // notification switch decides.
        val shouldShowRequestRationale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.POST_NOTIFICATIONS
            )
        } else {
            false
        }

        return !checkNotificationPermission(activity) && !shouldShowRequestRationale
    }

    /**
     * Displays the application details.
     * @param context the context
     */
    fun startApplicationDetailsSettings(context: Context) {
        // Opens this app's system details screen, where the user can grant permissions or enable
        // notifications by hand.
        Intent().apply {
            action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            data = Uri.fromParts("package", context.packageName, null)
        }.also {
            context.startActivity(it)
        }
    }

    /**
     * Check if location service is enabled or not.
     * @param context the context
     * @return `true` if the location services is activated
     */
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /**
     * Display the dialog to enable location service.
     * @param fragment the parent [Fragment]
     */
    fun showLocationDisabledDialog(activity: Activity, fragment: Fragment? = null, requestCode: Int) {
        // Asks Play services whether the device settings meet the request below, and if not, shows
        // the system dialog to change them. The result arrives under requestCode in the fragment
        // if given, otherwise in the activity.
        Timber.d("showLocationDisabledDialog")

        // Intervals are 10 s with a 3 s fastest rate and a 5 m minimum move; only the settings
        // check reads them here.
        val locationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            fastestInterval = TimeUnit.SECONDS.toMillis(3)
            interval = TimeUnit.SECONDS.toMillis(10)
            smallestDisplacement = 5f
        }

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)

        val client = LocationServices.getSettingsClient(activity)
        val task = client.checkLocationSettings(builder.build())

        task.addOnCompleteListener {
            if (!task.isSuccessful) {
                Timber.w("checkLocationSettings Error ${task.exception}")
                val resolvable = task.exception
                // Only a resolvable failure can show a dialog; any other failure is just logged.
                if (resolvable is ResolvableApiException) {
                    // Starting the resolution can fail, for example when the activity is no longer
                    // valid; the error is logged and not passed on.
                    try {
                        if (fragment != null) {
                            fragment.startIntentSenderForResult(
                                resolvable.resolution.intentSender,
                                requestCode,
                                null,
                                0,
                                0,
                                0,
                                null
                            )
                        } else {
                            activity.startIntentSenderForResult(
                                resolvable.resolution.intentSender,
                                requestCode,
                                null,
                                0,
                                0,
                                0,
                                null
                            )
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "showLocationDisabledDialog")
                    }

                }
            } else {
                Timber.d("checkLocationSettings ${task.result.locationSettingsStates?.isLocationUsable}")
            }
        }
    }
}
