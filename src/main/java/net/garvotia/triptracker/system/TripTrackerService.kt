/*
 * Runs a single trip as a foreground service that tracks location, moves through the stops between
 * an origin and a destination, and publishes progress. Start intents from the companion builders
 * go to onStartCommand, which starts or re-targets a trip; each location fix then flows through
 * findNearbyStop into onEnterStop and onExitStop, which update the shared trip state (current,
 * next and visited stops, progress index, ETA). Every change is pushed to the registered
 * TrackerListeners, the wear clients and, once the trip has started, the trip tracker gateway.
 * setupTrip must run before anything reads the lateinit stop fields, and stop or onDestroy cancels
 * the job that all launched coroutines share.
 */
package net.garvotia.triptracker.system

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.util.Date
import java.util.LinkedList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import net.garvotia.alerts.data.model.Alert
import net.garvotia.core.data.file.LegacyUserTokenFileGateway
import net.garvotia.core.domain.execute
import net.garvotia.core.domain.registerLocalReceiver
import net.garvotia.core.domain.unregisterLocalReceiver
import net.garvotia.core.domain.FirebaseEvents
import net.garvotia.routes.data.model.TripStop
import net.garvotia.stops.data.model.Stop
import net.garvotia.triptracker.data.TripsRepository
import net.garvotia.triptracker.data.cloud.TripTrackerGateway
import net.garvotia.triptracker.data.model.TripTrackerPacket
import net.garvotia.triptracker.data.model.TripTrackerProgress
import net.garvotia.triptracker.domain.TripTrackerNotificationController
import net.garvotia.wear.domain.TagTripTrackerWearClient
import net.garvotia.wear.domain.TripTrackerWearClient

import timber.log.Timber

open class TripTrackerService : Service(), CoroutineScope {

    /**
     * Callbacks fanned out by the dispatch methods; onTripStart has an empty default, so
     * implementers may ignore it.
     */
    interface TrackerListener {
        fun onTripProgress(progress: TripTrackerProgress)
        fun onTripStart(tripTrackerProgress: TripTrackerProgress) {}
        fun onTripStop()
        fun onLocationChanged(location: Location)
        fun onTagChanged(tag: Alert.Tag?)
    }

    private val binder = TrackerServiceBinder()
    private lateinit var job: Job

    private var tag: Alert.Tag? = null
    private lateinit var tripTrackerWearClient: TripTrackerWearClient
    private lateinit var tagTripTrackerWearClient: TagTripTrackerWearClient

    /**
     * A ban reported by the gateway ends the trip at once and removes the notification, through
     * stop(true).
     */
    private val tripTrackerListener = object : TripTrackerGateway.AbstractTripTrackerListener() {
        override fun onBanned() {
            Timber.v("onBanned")
            stop(true)
        }
    }
    private val tripTrackerGateway = TripTrackerGateway(tripTrackerListener)

    private lateinit var tripTrackerNotificationController: TripTrackerNotificationController
    private var isServiceStarted: Boolean = false
    /**
     * A database update reloads the stop list for the current origin and destination, so it relies
     * on startTrip having set both.
     */
    private val databaseUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.d("onReceive ${intent.action}")
            when (intent.action) {
                ACTION_DATABASE_UPDATED -> {
                    setupTrip(originStop, destinationTripStop)
                    dispatchTripTrackingProgressChanged(getTripTrackerProgress())
                }
            }
        }
    }

    private var userId: String? = null

    protected lateinit var originStop: Stop
    private lateinit var originTripStop: TripStop
    private var currentStop: TripStop? = null
    private var nextStop: TripStop? = null
    private lateinit var destinationTripStop: TripStop
    private lateinit var tripStops: List<TripStop>

    private var tripProgress = -1
    private var tripStopCount = -1

    private var eta: Date? = null

    private var isTripStarted: Boolean = false
    private var isStopped: Boolean = false

    /**
     * The copy-on-write list lets the dispatch loops iterate a snapshot while listeners register
     * or unregister through the binder.
     */
    private val trackerListeners = CopyOnWriteArrayList<TrackerListener>()
    private val locationHistory = LinkedList<Location>()
    private val visitedStops = mutableSetOf<TripStop>()

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * The main dispatcher plus the shared job means every launch runs on the main thread, and
     * after job.cancel() new launches do not run.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * stop holds the current stop when the user is at one, or else the next stop; isNextStop tells
     * the two cases apart.
     */
    private fun getTripTrackerProgress() = TripTrackerProgress(
        originStop = originStop,
        stop = currentStop ?: nextStop,
        isNextStop = currentStop == null,
        destinationStop = destinationTripStop,
        tripProgress = tripProgress,
        tripStopsCount = tripStopCount,
        eta = eta,
        tag = tag,
    )

    override fun onBind(intent: Intent?): Binder {
        Timber.i("onBind")
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Timber.i("onUnbind")
        return super.onUnbind(intent)
    }

    /**
     * The controller is added first in onCreate, so the notification gets every dispatch,
     * including those sent before any client binds.
     */
    override fun onCreate() {
        super.onCreate()
        Timber.i("onCreate")

        job = SupervisorJob()

        userId = LegacyUserTokenFileGateway().getUserToken(this)

        tripTrackerNotificationController = TripTrackerNotificationController(this)
        tripTrackerWearClient = TripTrackerWearClient(this) { onActionCancel() }
        tagTripTrackerWearClient = TagTripTrackerWearClient(this) { onActionTag(it) }
        // From Android Q on, a service that uses location while in the foreground must declare the
        // location type here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                tripTrackerNotificationController.notificationId,
                tripTrackerNotificationController.getNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(
                tripTrackerNotificationController.notificationId,
                tripTrackerNotificationController.getNotification()
            )
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        trackerListeners.add(tripTrackerNotificationController)
    }

    /**
     * Cancel and tag intents are handled first and return early, and any other intent must carry
     * both stops. A repeat start with the same origin stop only changes the destination, while a
     * new origin restarts the trip.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.i("onStartCommand $startId ${intent?.action}")
        when (intent?.action) {
            ACTION_CANCEL -> {
                onActionCancel()
                isServiceStarted = false
                return START_NOT_STICKY
            }
            ACTION_TAG -> {
                // A tag intent that arrives when no trip is running still updates listeners, then
                // stops the service straight away.
                onActionTag(intent.getSerializableExtra(TAG) as Alert.Tag?)
                if (!isServiceStarted) stopSelf()
                return START_NOT_STICKY
            }
        }

        val originStop = intent?.getParcelableExtra<Stop>(ORIGIN_STOP)
        val destinationTripStop = intent?.getParcelableExtra<TripStop>(DESTINATION_STOP)
        if (originStop == null || destinationTripStop == null) {
            if (!isServiceStarted) stopSelf()
            return START_NOT_STICKY
        }

        // isServiceStarted is checked first, so the lateinit originStop is read only after a trip
        // has set it.
        if (isServiceStarted && this.originStop.stopId == originStop.stopId) {
            onActionChangeDestination(destinationTripStop)
        } else {
            startTrip(originStop, destinationTripStop)
        }

        registerLocalReceiver(
            databaseUpdateReceiver,
            IntentFilter(ACTION_DATABASE_UPDATED)
        )

        // START_STICKY asks the system to recreate the service if it is killed. A restart with a
        // null intent fails the extras check and stops it when no trip is running.
        return START_STICKY
    }

    /**
     * The order matters: originStop must be set before setupTrip and connect read it, and
     * isServiceStarted becomes true only after the first progress has been dispatched.
     */
    private fun startTrip(originStop: Stop, destinationTripStop: TripStop) {
        Timber.i("startTrip $originStop → $destinationTripStop")
        this.originStop = originStop

        setupTrip(this.originStop, destinationTripStop)

        startLocationTracking()
        connect()

        dispatchTripTrackerStart(getTripTrackerProgress())

        isServiceStarted = true

        FirebaseEvents.logTripTrackerStart()

        launch {
            startWearableActivity(getTripTrackerProgress())
        }
    }

    /**
     * The repository list must not be empty, because first() and last() throw otherwise. The
     * destination is taken from the list's last entry, not from the argument. Example: five stops
     * give tripStopCount 4, and progress runs from 0 at the origin to 4 at the destination.
     */
    private fun setupTrip(originStop: Stop, destinationTripStop: TripStop) {
        Timber.d("setupTrip $originStop → $destinationTripStop")

        val tripsRepository = TripsRepository()
        tripStops = tripsRepository.getTripStops(this, originStop, destinationTripStop)
        originTripStop = tripStops.first()
        this.destinationTripStop = tripStops.last()
        // This is the scheduled time at the destination, used until computeEta replaces it at the
        // first stop entered or left.
        eta = this.destinationTripStop.departure
        // Keeps the current or next stop's position when the stop list is reloaded. With neither
        // it points at the origin, so it starts at 0.
        tripProgress = tripStops.indexOfFirst { it.id == (currentStop ?: nextStop ?: originTripStop).id }
        tripStopCount = tripStops.size - 1
    }

    /**
     * Keeps the visited stops and the current or next stop, and only rebuilds the list and indices
     * toward the new destination.
     */
    private fun onActionChangeDestination(destinationTripStop: TripStop) {
        Timber.i("onActionChangeDestination $destinationTripStop")
        setupTrip(originStop, destinationTripStop)
        dispatchTripTrackingProgressChanged(getTripTrackerProgress())
    }

    /**
     * The tag goes to the gateway with the last position, but broadcastPosition sends nothing
     * until the trip has started.
     */
    internal fun onActionTag(tag: Alert.Tag?) {
        Timber.i("onActionTag $tag")

        this.tag = tag
        broadcastPosition()

        dispatchTagChanged(tag)
        launch {
            tagTripTrackerWearClient.setTag(this@TripTrackerService.tag)
        }
        FirebaseEvents.logTripTrackerCrowd()
    }

    override fun onDestroy() {
        Timber.i("onDestroy")

        // Cancelling first stops any pending coroutine from dispatching while the service tears
        // down.
        job.cancel()
        isStopped = true

        disconnect()
        stopLocationTracking()

        // The receiver is registered only in onStartCommand, so a service that never started a
        // trip may not have it.
        try {
            unregisterLocalReceiver(databaseUpdateReceiver)
        } catch (e: Throwable) {
            // Ignored: the receiver may not have been registered
        }

        super.onDestroy()
    }

    protected fun onLocationChanged(location: Location) {
        Timber.v("onLocationChanged $location")

        // The history grows with every fix. broadcastPosition reads only its last entry.
        locationHistory.add(location)

        findNearbyStop(location)

        dispatchLocationChanged(location)
        broadcastPosition()
    }

    /**
     * Sends nothing before the first stop exit sets isTripStarted, or while no current or next
     * stop is known.
     */
    private fun broadcastPosition() {
        if (nextStop == null && currentStop == null) {
            Timber.w("No broadcast: stopCode missing.")
            return
        }
        if (!isTripStarted) {
            Timber.w("Trip not started yet.")
            return
        }

        val location = locationHistory.last

        val dispatchPacket = TripTrackerPacket.LocationIn(
            latitude = location.latitude,
            longitude = location.longitude,
            tag = tag?.id ?: 0,
            accuracy = location.accuracy,
        )
        tripTrackerGateway.broadcast(dispatchPacket)
    }

    /**
     * Picks the nearest stop that has not been visited and compares its distance with
     * STOP_AREA_RADIUS. Example: unvisited stops at 40 m and 90 m give the 40 m stop; since 40 <
     * 62, it is entered after the previous current stop is left. A nearest stop at 70 m only
     * leaves the current stop.
     */
    private fun findNearbyStop(location: Location) {
        execute({
            tripStops.filterNot {
                visitedStops.contains(it)
            }.reduceOrNull { acc, next ->
                if (acc.getDistanceTo(location) > next.getDistanceTo(location)) {
                    next
                } else {
                    acc
                }
            }
        }, { nearbyStop ->
            val distance = nearbyStop?.getDistanceTo(location)
            Timber.d("nearbyStop: $nearbyStop ${distance}m (STOP_AREA_RADIUS=$STOP_AREA_RADIUS)")
            if (nearbyStop != null) {
                if (nearbyStop.getDistanceTo(location) < STOP_AREA_RADIUS) {
                    // Repeated fixes inside the same stop's radius do nothing, so exit and enter
                    // fire once per stop.
                    if (currentStop?.id != nearbyStop.id) {
                        onExitStop()
                        onEnterStop(nearbyStop)
                    }
                } else {
                    onExitStop()
                }
            }
        }, { e ->
            Timber.e(e, "onError $e")
        })
    }

    /**
     * Updates the state even before the trip has started, but notifies no one until the first exit
     * has set isTripStarted. Sitting at the origin therefore stays silent.
     */
    internal fun onEnterStop(stopToEnter: TripStop) {
        Timber.i("onEnterStop $stopToEnter")
        currentStop = stopToEnter
        eta = computeEta(stopToEnter)
        tripProgress = tripStops.indexOfFirst { it.id == stopToEnter.id }

        if (isTripStarted) {
            dispatchTripTrackingProgressChanged(getTripTrackerProgress())

            launch {
                dispatchDestinationProgressToWearables(getTripTrackerProgress())
                // The destination is checked after the wear progress is sent, so the final
                // progress reaches the watch before stop(false) runs.
                if (currentStop?.id == destinationTripStop.id) {
                    onDestinationReached()
                }
            }
        }
    }

    /**
     * Leaving the destination is ignored. Since the destination is the last stop in the list,
     * index + 1 stays in range for any stop found in the list.
     */
    internal fun onExitStop() {
        val stopToExit = currentStop ?: return
        if (stopToExit.id == destinationTripStop.id) return
        Timber.i("onExitStop $stopToExit")

        // A visited stop is left out of later nearest-stop searches, so the tracker only moves
        // forward along the list.
        visitedStops.add(stopToExit)
        // The first exit, normally from the origin, is what starts the trip.
        isTripStarted = true
        currentStop = null
        val nextStopIndex = tripStops.indexOf(stopToExit) + 1
        nextStop = tripStops[nextStopIndex]
        eta = computeEta(nextStop!!)
        tripProgress = nextStopIndex

        dispatchTripTrackingProgressChanged(getTripTrackerProgress())
        launch {
            dispatchDestinationProgressToWearables(getTripTrackerProgress())
        }
    }

    /**
     * A normal arrival calls stop(false), which keeps the notification on screen.
     */
    private fun onDestinationReached() {
        Timber.d("onDestinationReached")
        FirebaseEvents.logTripTrackerStop(false)
        stop(false)
    }

    private fun dispatchTripTrackerStart(progress: TripTrackerProgress) {
        Timber.v("dispatchTripTrackerStart $progress to ${trackerListeners.size} listeners")
        trackerListeners.forEach {
            it.onTripStart(progress)
        }
    }

    private fun dispatchTripTrackingProgressChanged(progress: TripTrackerProgress) {
        Timber.v("dispatchTripTrackingProgressChanged $progress to ${trackerListeners.size} listeners")
        trackerListeners.forEach {
            it.onTripProgress(progress)
        }
    }

    private fun dispatchLocationChanged(location: Location) {
        Timber.v("dispatchLocationChanged to ${trackerListeners.size} listeners")
        trackerListeners.forEach {
            it.onLocationChanged(location)
        }
    }

    private fun dispatchTripTrackingStop() {
        Timber.v("dispatchTripTrackingStop to ${trackerListeners.size} listeners")
        trackerListeners.forEach {
            it.onTripStop()
        }
    }

    private fun dispatchTagChanged(tag: Alert.Tag?) {
        Timber.v("dispatchTagChanged to ${trackerListeners.size} listeners")
        trackerListeners.forEach {
            it.onTagChanged(tag)
        }
    }

    /**
     * The wear clients are cancelled and listeners told before stop(true), all inside one
     * coroutine, so they run in that order. stop cancels the job only after they have finished.
     */
    internal fun onActionCancel() {
        Timber.d("onActionCancel")

        launch {
            tripTrackerWearClient.cancel()
            tagTripTrackerWearClient.cancel()
            dispatchTripTrackingStop()
            stop(true)
        }

        FirebaseEvents.logTripTrackerStop(true)
    }

    /**
     * requestLocationUpdates needs location permission granted before the service starts, and the
     * lint check for it is turned off here.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationTracking() {
        Timber.d("startLocationTracking")

        // Fixes come about every 5 s, at most every 2 s, only after at least 2 m of movement, and
        // can be batched for up to 5 s.
        val locationRequest = LocationRequest.create().apply {
            smallestDisplacement = 2.0f
            fastestInterval = TimeUnit.SECONDS.toMillis(2)
            interval = TimeUnit.SECONDS.toMillis(5)
            maxWaitTime = TimeUnit.SECONDS.toMillis(5)
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper(),
        )
    }

    /**
     * Called from both stop and onDestroy, so updates may be removed twice.
     */
    private fun stopLocationTracking() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private var locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            Timber.d("onLocationResult $locationResult")
            // From a batched result only the latest fix is used.
            locationResult.lastLocation?.let { location -> onLocationChanged(location) }
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            Timber.d("onLocationAvailability $locationAvailability")
        }
    }

    private fun disconnect() {
        Timber.d("disconnect websocket")
        tripTrackerGateway.disconnect()
    }

    /**
     * Opens the gateway as a sender for the origin stop's route and direction. The socket is
     * closed only in onDestroy.
     */
    private fun connect() {
        Timber.d("connect websocket")
        tripTrackerGateway.connect(
            routeCode = originStop.routeCode,
            directionCode = originStop.directionCode,
            emitter = true,
        )
    }

    /**
     * A true value removes the notification and a false value keeps it. After a 250 ms delay, on
     * Android N and later false detaches the notification from the service so it outlives it,
     * while before N stopForeground(false) also leaves it shown.
     */
    private fun stop(delayed: Boolean) {
        Timber.d("stop hideNotification=$delayed")
        job.cancel()
        stopLocationTracking()
        Handler(Looper.getMainLooper()).postDelayed({
            if (!delayed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_DETACH)
            } else {
                stopForeground(delayed)
            }
            stopSelf()
        }, 250)
    }

    /**
     * The ETA is the time now plus the scheduled time left from the given stop to the destination.
     * Example: a stop at 10:00 and a destination at 10:25 give now + 25 min. It is null if either
     * departure is missing.
     */
    private fun computeEta(nextStop: TripStop): Date? {
        Timber.i("computeRemainingDuration $nextStop")

        val currentStopDeparture = nextStop.departure ?: return null
        val destinationArrival = destinationTripStop.departure ?: return null

        val theoreticalDuration = destinationArrival.time - currentStopDeparture.time
        val offsettedDestinationArrival = Date(System.currentTimeMillis() + theoreticalDuration)

        Timber.d("\t>now                         ${Date()}")
        Timber.d("\t>currentStopDeparture        $currentStopDeparture")
        Timber.d("\t>destinationArrival          $destinationArrival")
        Timber.d("\t>theoreticalDuration         ${TimeUnit.MILLISECONDS.toMinutes(theoreticalDuration)}")
        Timber.d("\t>offsettedDestinationArrival $offsettedDestinationArrival")

        return offsettedDestinationArrival
    }

    /**
     * The wear activity is started before the first progress is sent to it.
     */
    private suspend fun startWearableActivity(progress: TripTrackerProgress) {
        tripTrackerWearClient.startActivity()
        dispatchDestinationProgressToWearables(progress)
    }

    private suspend fun dispatchDestinationProgressToWearables(progress: TripTrackerProgress) {
        tripTrackerWearClient.setProgress(progress)
    }

    companion object {
        private const val ORIGIN_STOP = "TripTrackerService.ORIGIN_STOP"
        private const val DESTINATION_STOP = "TripTrackerService.DESTINATION_STOP"
        private const val TAG = "TripTrackerService.TAG"

        private const val ACTION_CANCEL = "TripTrackerService.ACTION_CANCEL"
        private const val ACTION_TAG = "TripTrackerService.ACTION_TAG"

        private const val ACTION_DATABASE_UPDATED = "net.garvotia.service.DatabaseService.ACTION_DATABASE_UPDATED"

        // Distance in meters under which the user is considered at a stop
        private const val STOP_AREA_RADIUS = 62

        /**
         * Builds a start intent with no action, which onStartCommand treats as a trip start or a
         * destination change.
         */
        fun create(context: Context, origin: Stop, destination: TripStop): Intent {
            return Intent(context, TripTrackerService::class.java)
                .apply {
                    putExtra(ORIGIN_STOP, origin)
                    putExtra(DESTINATION_STOP, destination)
                }
        }

        fun cancel(context: Context): Intent {
            return Intent(context, TripTrackerService::class.java).apply {
                action = ACTION_CANCEL
            }
        }

        /**
         * The tag is sent as a serializable extra and read back with getSerializableExtra.
         */
        fun setTag(context: Context, tag: Alert.Tag?): Intent {
            return Intent(context, TripTrackerService::class.java).apply {
                action = ACTION_TAG
                putExtra(TAG, tag)
            }
        }
    }

    /**
     * Gives bound clients direct, in-process access to the service's state and listeners.
     */
    inner class TrackerServiceBinder : Binder() {

        val tag: Alert.Tag?
            get() = this@TripTrackerService.tag

        /**
         * Returns null until a trip has started, which avoids reading the unset lateinit field.
         */
        val originStop: Stop?
            get() = if (this@TripTrackerService.isServiceStarted) this@TripTrackerService.originStop else null

        /**
         * Reads the lateinit trip fields, so it must not be called before the first trip has been
         * set up.
         */
        val tripTrackerProgress: TripTrackerProgress
            get() = this@TripTrackerService.getTripTrackerProgress()

        val sessionId: Int?
            get() = this@TripTrackerService.tripTrackerGateway.sessionId

        /**
         * Only sets isLocalOnly on the notification controller.
         */
        fun onWearAppConnected() {
            Timber.d("onWearAppConnected")
            tripTrackerNotificationController.isLocalOnly = true
        }

        /**
         * Listeners added here get only later dispatches; past progress must be read from
         * tripTrackerProgress.
         */
        fun registerTrackerListener(listener: TrackerListener): Boolean =
            trackerListeners.add(listener)

        fun unregisterTrackerListener(listener: TrackerListener): Boolean =
            trackerListeners.remove(listener)
    }
}
