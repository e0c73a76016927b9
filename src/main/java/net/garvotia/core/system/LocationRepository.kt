/*
 * Supplies the device location through the fused location client and the platform LocationManager.
 * As a lifecycle observer, it registers a shared callback in onResume and removes it in onPause;
 * that callback fills the lastLocation cache, which getLastKnownLocation checks before asking the
 * providers. getLocation and getFirstLocation first emit a cached fix, or a fallback built from
 * the main stop in the database, and then emit live updates. requestLocation instead suspends
 * until a single high-accuracy fix arrives.
 */
package net.garvotia.core.system

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.PermissionChecker
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import net.garvotia.bookmarks.data.database.EquipmentsDatabaseGateway
import net.garvotia.core.data.database.gateway.MetaDatabaseGateway
import net.garvotia.core.domain.PermissionUtils
import net.garvotia.equipments.data.model.Equipment
import timber.log.Timber

class LocationRepository(
    private val context: Context
) : DefaultLifecycleObserver {

    /**
     * Used by getLocation, getFirstLocation and the onResume/onPause pair; requestLocation creates
     * its own client.
     */
    val locationClient = LocationServices.getFusedLocationProviderClient(context)

    private var lastLocation: Location? = null
    /**
     * Balanced-power updates are requested every 10 s, never faster than every 3 s, and only after
     * moving at least 5 m; the flows and the lifecycle callback share this request.
     */
    private var locationRequest: LocationRequest =
        LocationRequest.create()
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setFastestInterval(TimeUnit.SECONDS.toMillis(3))
            .setInterval(TimeUnit.SECONDS.toMillis(10))
            .setSmallestDisplacement(5f)

    private var firstLocation = true
    /**
     * Registered only between onResume and onPause, and its sole effect besides logging is
     * updating lastLocation and firstLocation.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(location: LocationResult) {
            Timber.v("onLocationResult $location")

            location.lastLocation?.let { location ->
                val locationIsDifferent = location.latitude != lastLocation?.latitude &&
                        location.longitude != lastLocation?.longitude
                // A fix replaces the cache only when both latitude and longitude differ from it;
                // with cache (10.0, 20.0), a fix at (10.5, 20.0) is not stored. While the cache is
                // null, both comparisons are true, so the first fix is always stored.
                if (locationIsDifferent) {
                    lastLocation = location
                    firstLocation = false
                }
            }
        }

        override fun onLocationAvailability(availability: LocationAvailability) {
            Timber.v("onLocationAvailability $availability")
        }
    }


    @SuppressLint("MissingPermission")
    fun getLocation(): Flow<Location> = callbackFlow {
        // Each collection gets its own callback, so several collectors register separate update
        // requests.
        val callBack = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                locationResult.lastLocation?.let { location ->
                    trySend(location)
                }
            }
        }

        // The initial value lets collectors receive something before the first live fix, which may
        // take seconds or never come.
        trySend(getLastKnownLocation() ?: getDefaultLocation())
        locationClient.requestLocationUpdates(locationRequest, callBack, Looper.getMainLooper())
        // Suspends until the collector cancels or the channel closes, then unregisters this
        // collector's callback.
        awaitClose { locationClient.removeLocationUpdates(callBack) }
    }

    @SuppressLint("MissingPermission")
    suspend fun requestLocation(): Location {
        Timber.i("requestLocation")

        return suspendCancellableCoroutine { cont ->
            val locationClient = LocationServices.getFusedLocationProviderClient(context)
            // High accuracy with no interval settings, since only the first result is used.
            val locationRequest = LocationRequest.create()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)

            val callBack = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    Timber.d("> onLocationResult $locationResult")
                    locationResult.lastLocation?.let { lastLocation ->
                        locationClient.removeLocationUpdates(this)
                        cont.resume(lastLocation)
                    }
                }

                override fun onLocationAvailability(availability: LocationAvailability) {
                    Timber.d("> onLocationAvailability $availability")
                }
            }

            Timber.d("> requestLocationUpdates")
            locationClient.requestLocationUpdates(locationRequest, callBack, Looper.getMainLooper())
            // If the caller is cancelled before any fix arrives, the pending update request is
            // withdrawn.
            cont.invokeOnCancellation { locationClient.removeLocationUpdates(callBack) }
        }
    }

    @SuppressLint("MissingPermission")
    fun getFirstLocation(): Flow<Location> = callbackFlow {
        val callBack = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                locationResult.lastLocation?.let { location ->
                    trySend(location)
                    // Closing after the first live fix ends the flow, and awaitClose then removes
                    // updates, so collectors normally see two values: the initial one and one live
                    // fix.
                    close()
                }
            }
        }

        trySend(getLastKnownLocation() ?: getDefaultLocation())
        locationClient.requestLocationUpdates(locationRequest, callBack, Looper.getMainLooper())
        awaitClose { locationClient.removeLocationUpdates(callBack) }
    }

    // Falls back to the coordinates of the main stop.
    private fun getDefaultLocation(): Location {
        // Both gateways are created on every call, so this runs only when no other location is
        // known.
        val metaDatabaseGateway = MetaDatabaseGateway()
        val equipmentDatabaseGateway = EquipmentsDatabaseGateway()

        val mainEquipmentId = metaDatabaseGateway.getMainEquipmentId()
        val equipment = equipmentDatabaseGateway.getById(mainEquipmentId, Equipment.Type.TYPE_STOP)!!

        // Only latitude and longitude are set; time, accuracy and other fields keep their
        // defaults.
        return Location("GPS").apply {
            latitude = equipment.latitude
            longitude = equipment.longitude
        }
    }

    @SuppressLint("MissingPermission")
    fun getLastKnownLocation(): Location? {
        // The lifecycle cache wins over provider fixes regardless of how old it is.
        if (lastLocation != null) {
            return lastLocation
        }

        var coarseLoc: Location? = null
        var passiveLoc: Location? = null
        // Coarse permission gates both the network and passive providers; without it both stay
        // null.
        if (PermissionChecker.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            == PermissionChecker.PERMISSION_GRANTED
        ) {
            coarseLoc = getLastKnownLocationForProvider(LocationManager.NETWORK_PROVIDER)
            passiveLoc = getLastKnownLocationForProvider(LocationManager.PASSIVE_PROVIDER)
        }

        val fineLoc: Location? = if (PermissionChecker.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            == PermissionChecker.PERMISSION_GRANTED
        ) {
            getLastKnownLocationForProvider(LocationManager.GPS_PROVIDER)
        } else {
            null
        }

        // Between GPS and network, the fix with the later time wins; for GPS time 1000 and network
        // time 2000 the network fix is returned. The passive fix is used only when neither GPS nor
        // network gave one.
        val loc = if (fineLoc != null && coarseLoc != null) {
            if (fineLoc.time > coarseLoc.time) fineLoc else coarseLoc
        } else if (fineLoc != null) {
            fineLoc
        } else {
            coarseLoc ?: passiveLoc
        }

        Timber.d("getLastKnownLocation $loc fineLoc=$fineLoc coarseLoc=$coarseLoc passiveLoc=$passiveLoc")
        return loc
    }

    fun isLocationAvailable(): Boolean {
        Timber.d("isLocationAvailable")
        var isLocationAvailable = false
        // Without permission the method returns false without touching the LocationManager.
        val isLocationEnabled = PermissionUtils.checkLocationPermission(context)
        if (isLocationEnabled) {
            try {
                val locationManager = context
                    .getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gpsEnabled =
                    locationManager.safeIsProviderEnabled(LocationManager.GPS_PROVIDER)
                val networkEnabled =
                    locationManager.safeIsProviderEnabled(LocationManager.NETWORK_PROVIDER)

                // True needs at least one enabled provider and any known fix, cached or last
                // known; an exception anywhere here is recorded and leaves the result false.
                isLocationAvailable = (gpsEnabled || networkEnabled) && getLastKnownLocation() != null
                if (isLocationAvailable) {
                    Timber.v("> location is available")
                } else {
                    Timber.v("> location is not available")
                }
            } catch (ex: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        } else {
            Timber.v("> location is not enabled")
        }
        return isLocationAvailable
    }

    /**
     * Treats any exception from the provider check as "disabled", after recording it.
     */
    private fun LocationManager.safeIsProviderEnabled(provider: String): Boolean {
        return try {
            isProviderEnabled(provider)
        } catch (ex: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun getLastKnownLocationForProvider(provider: String): Location? {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A disabled provider or a thrown exception both yield null, so callers cannot tell the
        // two apart.
        try {
            if (locationManager.isProviderEnabled(provider)) {
                return locationManager.getLastKnownLocation(provider)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    @SuppressLint("MissingPermission")
    override fun onResume(owner: LifecycleOwner) {
        Timber.d("onResume")

        // Updates start only with permission, while onPause removes the callback unconditionally,
        // which also covers the case where it was never added.
        if (PermissionUtils.checkLocationPermission(context)) {
            locationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        Timber.d("onPause")
        locationClient.removeLocationUpdates(locationCallback)
    }
}
