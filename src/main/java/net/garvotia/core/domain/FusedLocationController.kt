/*
 * Tracks the device position through the fused location provider and hands it out as flows and as
 * pushes to registered listeners. onCreate must run first, since it sets the application context
 * and provider client that every other member reads. onResume and onPause start and stop one
 * shared listener subscription, while each flow holds its own subscription and releases it in
 * awaitClose. A cached fix, falling back to the system's last known positions, seeds both flows
 * and backs the availability check.
 */
package net.garvotia.core.domain

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.PermissionChecker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import timber.log.Timber

class FusedLocationController {

    /**
     * Last fix passed to listeners. lastKnownLocation returns it first, and the listener callback
     * compares against it to drop repeats.
     */
    private var lastLocation: Location? = null
    /**
     * One request shared by all subscriptions: balanced power, updates about every 10 s, never
     * faster than every 3 s, and only after a move of at least 5 m.
     */
    private var locationRequest = run {
        LocationRequest
            .create()
            .setPriority(PRIORITY_BALANCED_POWER_ACCURACY)
            .setFastestInterval(TimeUnit.SECONDS.toMillis(3))
            .setInterval(TimeUnit.SECONDS.toMillis(10))
            .setSmallestDisplacement(5f)
    }
    private lateinit var context: Context
    private lateinit var locationClient: FusedLocationProviderClient
    /**
     * Synchronized list, so add and remove calls from different threads do not corrupt it.
     */
    private val locationListeners: MutableList<Listener> = Collections.synchronizedList(mutableListOf())
    /**
     * Stays true until the listener callback dispatches its first fix. Listeners therefore see
     * isFirstLocation true once per controller; onPause does not reset it.
     */
    private var firstLocation: Boolean = true

    interface Listener {
        fun onLocationChanged(location: Location, isFirstLocation: Boolean)
    }

    /**
     * A collector may get two values: the cached or last known position at once, then the first
     * live fix. After that the channel closes and the subscription is removed.
     */
    fun getFirstLocation(): Flow<Location> = callbackFlow<Location> {
        val callBack = object: LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                locationResult.lastLocation?.let { location ->
                    trySend(location)
                    // Closing here ends the flow after one live fix, which runs the awaitClose
                    // block.
                    close()
                }
            }
        }

        // Last known location if available.
        lastKnownLocation?.let { loc -> trySend(loc) }

        // Subscribe to location updates
        locationClient.requestLocationUpdates(locationRequest, callBack, Looper.getMainLooper())

        // Without this, the provider would keep calling back into a closed channel after
        // collection ends.
        awaitClose {
            locationClient.removeLocationUpdates(callBack)
        }
    }

    /**
     * Seeded the same way as getFirstLocation, but it never closes itself; it runs until the
     * collector cancels.
     */
    fun locations(): Flow<Location> = callbackFlow<Location> {
        val callBack = object: LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                locationResult.lastLocation?.let { location -> trySend(location) }
            }
        }

        // Last known location if available.
        lastKnownLocation?.let { loc -> trySend(loc) }

        // Subscribe to location updates
        locationClient.requestLocationUpdates(locationRequest, callBack, Looper.getMainLooper())

        awaitClose {
            locationClient.removeLocationUpdates(callBack)
        }
    }

    fun addListener(listener: Listener) {
        locationListeners += listener
    }

    fun removeListener(listener: Listener) {
        locationListeners -= listener
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationAvailability(availability: LocationAvailability) {
            Timber.v("onLocationAvailability $availability")
        }

        override fun onLocationResult(location: LocationResult) {
            Timber.v("onLocationResult $location")
            // A fix passes only if both latitude and longitude differ from the previous one. With
            // no previous fix, both compare against null and pass. Moving due north from (10, 20)
            // to (11, 20) keeps the longitude equal, so that fix is dropped.
            val newLocation = location.lastLocation
                ?.takeIf { it.latitude != lastLocation?.latitude && it.longitude != lastLocation?.longitude }
                ?: return
            lastLocation = newLocation
            // The request uses the main looper, so listeners are called on the main thread.
            locationListeners.forEach { it.onLocationChanged(newLocation, firstLocation) }
            firstLocation = false
        }
    }

    /**
     * Keeps the application context rather than the given one, so the controller never holds an
     * activity.
     */
    fun onCreate(context: Context) {
        Timber.d("onCreate $context")
        this.context = context.applicationContext
        locationClient = LocationServices.getFusedLocationProviderClient(this.context)
    }

    fun onResume() {
        Timber.d("onResume")
        // With no permission, no request is made and listeners receive nothing until a later
        // onResume.
        if (PermissionUtils.checkLocationPermission(context)) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        }
    }

    fun onPause() {
        Timber.d("onPause")
        // Runs whether or not onResume actually registered the callback.
        locationClient.removeLocationUpdates(locationCallback)
    }

    val lastKnownLocation: Location?
        get() {
            // Order of choice: the cached fix; else the newer of GPS and network by time; else
            // whichever of the two exists; else passive. For example, GPS at time 1000 and network
            // at 2000 gives network.
            lastLocation?.let { return it }
            var fineLoc: Location? = null
            var coarseLoc: Location? = null
            var passiveLoc: Location? = null
            // The network and passive reads both need coarse permission; the GPS read needs fine
            // permission.
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                coarseLoc = loc(LocationManager.NETWORK_PROVIDER)
                passiveLoc = loc(LocationManager.PASSIVE_PROVIDER)
            }
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fineLoc = loc(LocationManager.GPS_PROVIDER)
            }
            var lastLoc: Location? =
                if (fineLoc != null && coarseLoc != null) {
                    if (fineLoc.time > coarseLoc.time) fineLoc else coarseLoc
                } else if (fineLoc != null) {
                    fineLoc
                } else coarseLoc ?: passiveLoc
            Timber.d("getLastKnownLocation $lastLoc fineLoc=$fineLoc coarseLoc=$coarseLoc passiveLoc=$passiveLoc")
            return lastLoc
        }

    /**
     * Calls [callback] with true if the user has GPS or NETWORK location services enabled,
     * has granted location permission, and a last known location exists.
     */
    fun hasLocationAvailable(activity: Activity, callback: (Boolean) -> Unit) {
        Timber.d("hasLocationAvailable")
        // The callback runs synchronously, exactly once on every path, and any exception inside
        // reports false.
        if (PermissionUtils.checkLocationPermission(context)) {
            try {
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gps_enabled = lm.safeIsProviderEnabled(LocationManager.GPS_PROVIDER)
                val network_enabled = lm.safeIsProviderEnabled(LocationManager.NETWORK_PROVIDER)
                var locationAvailable = false
                if (gps_enabled || network_enabled) {
                    val loc = lastKnownLocation
                    if (loc != null) {
                        locationAvailable = true
                    }
                }
                if (locationAvailable) {
                    Timber.v("> location is available")
                } else {
                    Timber.v("> location is not available")
                }
                callback(locationAvailable)
            }
            catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
                callback(false)
            }
        } else {
            Timber.v("> location is not enabled")
            callback(false)
        }
    }

    /**
     * A provider whose state query throws is reported to Crashlytics and treated as disabled.
     */
    private fun LocationManager.safeIsProviderEnabled(provider: String): Boolean {
        return try {
            isProviderEnabled(provider)
        } catch (e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
            false
        }
    }

    /**
     * Gives null when the provider is disabled, has no stored fix, or the lookup throws.
     */
    private fun loc(provider: String): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var loc: Location? = null
        try {
            if (lm.isProviderEnabled(provider)) {
                loc = lm.getLastKnownLocation(provider)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return loc
    }
}
