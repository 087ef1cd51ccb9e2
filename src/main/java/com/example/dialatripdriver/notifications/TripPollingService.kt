/*
 * Runs as a foreground service that, while a driver session exists and driver mode is saved as on,
 * polls the trips API in a loop and reports the driver's position to the backend. Each pass of the
 * polling coroutine reloads the session and then does one of two things. It either stops location
 * tracking and clears the trip-request notification, or it starts tracking and refreshes that
 * notification depending on whether the app's process is in the foreground. Positions come from a
 * main-looper LocationListener and from a 30-second keep-alive coroutine, and both go through one
 * time-and-distance throttle. All failure paths share a single once-per-minute error-report
 * window.
 */
package com.example.dialatripdriver.notifications

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.dialatripdriver.ErrorLoggerApi
import com.example.dialatripdriver.SessionManager
import com.example.dialatripdriver.TripsApi
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TripPollingService : Service() {

    /**
     * Only tripId feeds the request signature; the addresses are passed through to the
     * notification.
     */
    data class TripRequestNotificationItem(
        val tripId: String,
        val pickupAddress: String?,
        val dropoffAddress: String?
    )

    /**
     * A SupervisorJob lets one child coroutine (a poll loop, a location push or an error report)
     * fail without cancelling its siblings; onDestroy cancels the whole scope.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    private var pollingJob: Job? = null
    private var locationKeepAliveJob: Job? = null
    /**
     * Sorted trip ids from the last notified or foreground-seen list. Null means the next
     * non-empty list always posts a notification.
     */
    private var lastRequestSignature: String? = null
    /**
     * Set only in onCreate. False means startForeground threw, so onStartCommand stops the service
     * instead of polling.
     */
    private var foregroundStarted: Boolean = false
    private var locationManager: LocationManager? = null
    private var locationTrackingStarted: Boolean = false
    /**
     * Wall-clock milliseconds. The initial 0 makes the first elapsed-time check huge, so the first
     * fix always passes the throttle.
     */
    private var lastAttemptedLocationPushAtMs: Long = 0L
    private var lastSuccessfulLocationPushAtMs: Long = 0L
    /**
     * Coordinates of the last successful push. They stay null until one succeeds, which makes
     * distanceMeters return null and counts any fix as having moved enough.
     */
    private var lastSuccessfulLocationLat: Double? = null
    private var lastSuccessfulLocationLng: Double? = null
    /**
     * One shared window for every failure kind, so a push failure can suppress a polling failure
     * reported seconds later.
     */
    private var lastServiceFailureLogAtMs: Long = 0L

    companion object {
        private const val TAG = "TripPollingService"
        private const val POLL_INTERVAL_MS = 8_000L
        /**
         * The listener is asked for fixes at most every 3 s or 3 m, while the push throttle below
         * uses 3 s and 5 m. So some delivered fixes are dropped.
         */
        private const val LOCATION_UPDATE_MIN_TIME_MS = 3_000L
        private const val LOCATION_UPDATE_MIN_DISTANCE_METERS = 3f
        private const val LOCATION_PUSH_MIN_INTERVAL_MS = 3_000L
        private const val LOCATION_PUSH_MIN_DISTANCE_METERS = 5.0
        /**
         * Used both as the keep-alive loop delay and as the longest gap since the last successful
         * push before a fix is sent regardless of distance.
         */
        private const val LOCATION_KEEP_ALIVE_MS = 30_000L
        const val ACTION_STOP_SERVICE = "com.example.dialatripdriver.STOP_TRIP_POLLING_SERVICE"
        const val ACTION_CLEAR_REQUEST_NOTIFICATION = "com.example.dialatripdriver.CLEAR_TRIP_REQUEST_NOTIFICATION"
        /**
         * Read each poll by readSavedDriverMode. A missing file or key reads as false, meaning
         * driver mode is off.
         */
        private const val DRIVER_MODE_PREFS = "driver_mode_state"
        private const val DRIVER_MODE_ACTIVE_KEY = "driver_mode_active"

        /**
         * startForegroundService obliges the service to call startForeground soon, which onCreate
         * does. The call itself can throw when the app may not start services, and then the
         * failure is only logged.
         */
        fun start(context: Context) {
            val intent = Intent(context, TripPollingService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (t: Exception) {
                Log.e(TAG, "Could not request TripPollingService start", t)
            }
        }

        /**
         * Delivered through startService with an action. If the service is not running, this
         * creates it, onCreate goes foreground, and onStartCommand then stops it.
         */
        fun stop(context: Context) {
            val intent = Intent(context, TripPollingService::class.java).apply {
                action = ACTION_STOP_SERVICE
            }
            try {
                context.startService(intent)
            } catch (t: Exception) {
                Log.e(TAG, "Could not request TripPollingService stop", t)
            }
        }

        /**
         * Routed to onStartCommand, which clears the notification and stops the service again if
         * no poll loop is running.
         */
        fun clearTripRequestNotification(context: Context) {
            val intent = Intent(context, TripPollingService::class.java).apply {
                action = ACTION_CLEAR_REQUEST_NOTIFICATION
            }
            try {
                context.startService(intent)
            } catch (t: Exception) {
                Log.e(TAG, "Could not clear trip request notification", t)
            }
        }
    }

    /**
     * Registered on the main looper. Every fix goes through the throttle unforced, and the status
     * and provider callbacks do nothing.
     */
    private val driverLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            maybePushDriverLocation(location, force = false)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    // Reports at most one failure per minute.
    private suspend fun logServiceFailure(
        actionName: String,
        errorMessage: String,
        throwable: Throwable? = null
    ) {
        // Example: a failure at t=0 s is sent, one at t=30 s is dropped, and one at t=61 s is
        // sent. The window is stamped before the call, so a failing logError still uses it up.
        val now = System.currentTimeMillis()
        if (now - lastServiceFailureLogAtMs < 60_000L) {
            return
        }

        lastServiceFailureLogAtMs = now
        ErrorLoggerApi.logError(
            screenName = TAG,
            actionName = actionName,
            errorMessage = errorMessage,
            details = ErrorLoggerApi.buildDetails(
                "exception" to throwable?.javaClass?.simpleName,
                "exception_message" to throwable?.message,
                "stacktrace" to throwable?.stackTraceToString()
            )
        )
    }

    /**
     * The order matters: the session is loaded and notification channels are created before the
     * foreground notification is built and posted.
     */
    override fun onCreate() {
        super.onCreate()
        SessionManager.loadSession(applicationContext)
        TripNotificationHelper.createNotificationChannels(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // On failure, the error report is launched on the IO scope because logServiceFailure
        // suspends. stopSelf then ends the service without polling.
        foregroundStarted = try {
            startForegroundSafely()
            true
        } catch (t: Exception) {
            Log.e(TAG, "Foreground polling service could not start. Stopping safely.", t)
            serviceScope.launch {
                logServiceFailure(
                    actionName = "startForegroundService",
                    errorMessage = "Driver polling foreground service could not start: ${t.message ?: t.javaClass.simpleName}",
                    throwable = t
                )
            }
            stopSelf()
            false
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reloaded on every command so a login or logout done elsewhere is seen before deciding
        // what to do.
        SessionManager.loadSession(applicationContext)
        when (intent?.action) {
            ACTION_STOP_SERVICE -> {
                // Tracking is stopped, then polling (which also clears the request notification),
                // then the service. START_NOT_STICKY keeps the system from recreating it.
                stopLocationTracking()
                stopPolling()
                stopSelf()
                return START_NOT_STICKY
            }

            ACTION_CLEAR_REQUEST_NOTIFICATION -> {
                TripNotificationHelper.clearTripRequestNotification(this)
                // A request that created the service just to clear stops it again.
                if (pollingJob?.isActive != true) stopSelf(startId)
                return START_NOT_STICKY
            }
        }

        // The loop starts only if none is active, so repeated start() calls do not restart it.
        // After a kill, START_STICKY redelivers a null intent, which lands here.
        if (foregroundStarted && (pollingJob == null || pollingJob?.isActive != true)) {
            startPolling()
        } else if (!foregroundStarted) {
            stopSelf()
            return START_NOT_STICKY
        }

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Tracking and polling are stopped before the scope is cancelled. The cancel also ends the
     * keep-alive loop and any pending pushes or reports.
     */
    override fun onDestroy() {
        stopLocationTracking()
        stopPolling()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun startForegroundSafely() {
        val notification = TripNotificationHelper.buildForegroundServiceNotification(this)

        // The location type is requested only when a location permission is held. Declaring it
        // without one can make startForeground throw, which onCreate then handles by stopping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val serviceType = if (hasLocationPermission()) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            }

            startForeground(
                TripNotificationHelper.FOREGROUND_NOTIFICATION_ID,
                notification,
                serviceType
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(
                TripNotificationHelper.FOREGROUND_NOTIFICATION_ID,
                notification
            )
        }
    }

    private fun startPolling() {
        // Cancelling any previous loop keeps a single poller writing lastRequestSignature.
        pollingJob?.cancel()
        pollingJob = serviceScope.launch {
            while (isActive) {
                try {
                    SessionManager.loadSession(applicationContext)
                    val hasSession = SessionManager.userEmail.isNotBlank() &&
                        SessionManager.refreshToken.isNotBlank()

                    // Both idle branches wait and continue, which skips the delay at the bottom,
                    // so idle passes also wait one interval.
                    if (!hasSession) {
                        stopLocationTracking()
                        TripNotificationHelper.clearTripRequestNotification(this@TripPollingService)
                        // The signature is reset so that, once polling resumes in the background,
                        // an unchanged trip list is notified again.
                        lastRequestSignature = null
                        delay(POLL_INTERVAL_MS)
                        continue
                    } else if (!readSavedDriverMode()) {
                        stopLocationTracking()
                        TripNotificationHelper.clearTripRequestNotification(this@TripPollingService)
                        lastRequestSignature = null
                        delay(POLL_INTERVAL_MS)
                        continue
                    } else {
                        // This is retried every pass. Until tracking starts (permission granted, a
                        // provider enabled), the flag stays false.
                        startLocationTrackingIfNeeded()

                        val tripRequests = fetchAvailableTripRequests()

                        // In the foreground the notification is cleared but the signature is still
                        // recorded. Example: if trips a and b were seen in the foreground, going
                        // to the background with a and b unchanged posts nothing, and a new trip c
                        // posts.
                        if (isAppInForeground()) {
                            TripNotificationHelper.clearTripRequestNotification(this@TripPollingService)
                            lastRequestSignature = buildRequestSignature(tripRequests)
                        } else {
                            handleRequestNotification(tripRequests)
                        }
                    }
                } catch (t: Exception) {
                    // Any failure of this pass is logged and then followed by the normal delay, so
                    // the loop keeps going.
                    Log.e(TAG, "Trip polling failed", t)
                    logServiceFailure(
                        actionName = "pollAvailableTrips",
                        errorMessage = "Driver trip polling failed: ${t.message ?: t.javaClass.simpleName}",
                        throwable = t
                    )
                }

                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
        // Clearing here means stopping always removes a visible trip request.
        TripNotificationHelper.clearTripRequestNotification(this)
    }

    private fun readSavedDriverMode(): Boolean {
        return getSharedPreferences(DRIVER_MODE_PREFS, Context.MODE_PRIVATE)
            .getBoolean(DRIVER_MODE_ACTIVE_KEY, false)
    }

    /**
     * Synchronized with stopLocationTracking. The early returns leave locationTrackingStarted
     * false, so the next poll tries again.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    private fun startLocationTrackingIfNeeded() {
        if (locationTrackingStarted) return
        if (!hasLocationPermission()) {
            Log.w(TAG, "Location tracking not started because location permission is missing")
            return
        }

        val manager = locationManager ?: return
        val enabledProviders = mutableListOf<String>()

        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            enabledProviders.add(LocationManager.GPS_PROVIDER)
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            enabledProviders.add(LocationManager.NETWORK_PROVIDER)
        }

        if (enabledProviders.isEmpty()) {
            Log.w(TAG, "Location tracking not started because no location provider is enabled")
            return
        }

        try {
            // The same listener is registered per enabled provider, so both GPS and network fixes
            // reach the throttle.
            enabledProviders.forEach { provider ->
                manager.requestLocationUpdates(
                    provider,
                    LOCATION_UPDATE_MIN_TIME_MS,
                    LOCATION_UPDATE_MIN_DISTANCE_METERS,
                    driverLocationListener,
                    Looper.getMainLooper()
                )
            }

            locationTrackingStarted = true
            // A forced push of the freshest cached fix reports a position right away instead of
            // waiting for the first listener callback.
            pushBestLastKnownLocation(force = true)
            startLocationKeepAliveLoop()
            Log.d(TAG, "Driver foreground location tracking started: ${enabledProviders.joinToString()}")
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission was revoked before tracking could start", e)
            serviceScope.launch {
                logServiceFailure(
                    actionName = "startLocationTracking",
                    errorMessage = "Driver location permission was revoked before tracking could start",
                    throwable = e
                )
            }
            // Resetting the flag and the keep-alive here lets the next poll attempt a fresh start.
            stopLocationTracking()
        } catch (t: Exception) {
            Log.e(TAG, "Could not start foreground location tracking", t)
            serviceScope.launch {
                logServiceFailure(
                    actionName = "startLocationTracking",
                    errorMessage = "Driver foreground location tracking could not start: ${t.message ?: t.javaClass.simpleName}",
                    throwable = t
                )
            }
            stopLocationTracking()
        }
    }

    // Synchronized with the start above, which runs on the polling thread: a stop waits for a
    // start in progress, so the listener it registers is removed.
    @Synchronized
    private fun stopLocationTracking() {
        locationKeepAliveJob?.cancel()
        locationKeepAliveJob = null

        if (locationTrackingStarted) {
            try {
                locationManager?.removeUpdates(driverLocationListener)
            } catch (t: Exception) {
                Log.e(TAG, "Could not remove location updates", t)
                serviceScope.launch {
                    logServiceFailure(
                        actionName = "stopLocationTracking",
                        errorMessage = "Driver location updates could not be removed: ${t.message ?: t.javaClass.simpleName}",
                        throwable = t
                    )
                }
            }
        }

        locationTrackingStarted = false
    }

    private fun startLocationKeepAliveLoop() {
        // Returns early when a loop is running, so this method never starts a second one.
        if (locationKeepAliveJob?.isActive == true) return

        locationKeepAliveJob = serviceScope.launch {
            while (isActive) {
                // The delay comes first because tracking start has just pushed.
                delay(LOCATION_KEEP_ALIVE_MS)
                pushBestLastKnownLocation(force = true)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun pushBestLastKnownLocation(force: Boolean) {
        if (!hasLocationPermission()) return

        val manager = locationManager ?: return
        try {
            // Each provider read is wrapped separately, so a read that throws counts as no fix and
            // the other provider is still tried.
            val gpsLocation = runCatching {
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }.getOrNull()
            val networkLocation = runCatching {
                manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }.getOrNull()

            // The newer cached fix wins regardless of accuracy. Example: GPS time 1000 and network
            // time 5000 picks network. With neither fix, nothing is pushed.
            val bestLocation = listOfNotNull(gpsLocation, networkLocation)
                .maxByOrNull { it.time }
                ?: return

            maybePushDriverLocation(bestLocation, force = force)
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission was revoked while reading last known location", e)
            serviceScope.launch {
                logServiceFailure(
                    actionName = "readLastKnownLocation",
                    errorMessage = "Driver location permission was revoked while reading last known location",
                    throwable = e
                )
            }
            stopLocationTracking()
        } catch (t: Exception) {
            Log.e(TAG, "Could not read last known location", t)
            serviceScope.launch {
                logServiceFailure(
                    actionName = "readLastKnownLocation",
                    errorMessage = "Driver last known location could not be read: ${t.message ?: t.javaClass.simpleName}",
                    throwable = t
                )
            }
        }
    }

    /**
     * A fix is pushed if forced, if 30 s have passed since the last success, or if 3 s have passed
     * since the last attempt and it moved at least 5 m or nothing has succeeded yet.
     */
    private fun maybePushDriverLocation(location: Location, force: Boolean) {
        if (location.latitude.isInfinite() || location.latitude.isNaN()) return
        if (location.longitude.isInfinite() || location.longitude.isNaN()) return
        val now = System.currentTimeMillis()
        val movedMeters = distanceMeters(
            startLatitude = lastSuccessfulLocationLat,
            startLongitude = lastSuccessfulLocationLng,
            endLatitude = location.latitude,
            endLongitude = location.longitude
        )
        val timeSinceLastAttempt = now - lastAttemptedLocationPushAtMs
        val timeSinceLastSuccess = now - lastSuccessfulLocationPushAtMs
        // Example: 0.00004° of latitude is about 4.4 m, so it is not enough; 0.0001° is about 11.1
        // m, so it is enough.
        val movedEnough = movedMeters == null || movedMeters >= LOCATION_PUSH_MIN_DISTANCE_METERS
        val keepAlivePushDue = timeSinceLastSuccess >= LOCATION_KEEP_ALIVE_MS
        val shouldPushNow = force || keepAlivePushDue
        val shouldPushIfMoved = timeSinceLastAttempt >= LOCATION_PUSH_MIN_INTERVAL_MS && movedEnough

        if (!shouldPushNow && !shouldPushIfMoved) {
            return
        }

        // The attempt is stamped before the network call, so a failing push still holds off the
        // next moved-based push for 3 s. Success fields change only on success, so the 30 s
        // keep-alive rule stays due while pushes fail.
        lastAttemptedLocationPushAtMs = now
        serviceScope.launch {
            try {
                SessionManager.loadSession(applicationContext)
                // Either token alone is enough to push, whereas polling requires an email and a
                // refresh token.
                if (SessionManager.accessToken.isBlank() && SessionManager.refreshToken.isBlank()) {
                    return@launch
                }

                val result = TripsApi.updateDriverAvailabilityLocation(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    locationUpdatedAtIso = nowIsoString()
                )

                // These fields are written from IO threads and read by the main-looper listener.
                if (result.isSuccess) {
                    lastSuccessfulLocationPushAtMs = System.currentTimeMillis()
                    lastSuccessfulLocationLat = location.latitude
                    lastSuccessfulLocationLng = location.longitude
                }

                result.exceptionOrNull()?.let { error ->
                    Log.e(TAG, "Driver foreground location push failed", error)
                    logServiceFailure(
                        actionName = "pushDriverLocation",
                        errorMessage = "Driver foreground location push failed: ${error.message ?: error.javaClass.simpleName}",
                        throwable = error
                    )
                }
            } catch (t: Exception) {
                Log.e(TAG, "Driver foreground location push crashed", t)
                logServiceFailure(
                    actionName = "pushDriverLocation",
                    errorMessage = "Driver foreground location push crashed: ${t.message ?: t.javaClass.simpleName}",
                    throwable = t
                )
            }
        }
    }

    /**
     * Either the fine or the coarse grant counts, so tracking can run on coarse fixes alone.
     */
    private fun hasLocationPermission(): Boolean {
        val fineLocationGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocationGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        return fineLocationGranted || coarseLocationGranted
    }

    // Haversine distance; null when there is no previous point.
    private fun distanceMeters(
        startLatitude: Double?,
        startLongitude: Double?,
        endLatitude: Double,
        endLongitude: Double
    ): Double? {
        // The result is the great-circle distance on a sphere of radius 6,371 km. For example,
        // 0.0001° of latitude gives about 11.1 m.
        if (startLatitude == null || startLongitude == null) return null
        val earthRadiusMeters = 6_371_000.0
        val latDelta = Math.toRadians(endLatitude - startLatitude)
        val lngDelta = Math.toRadians(endLongitude - startLongitude)
        val startLatRadians = Math.toRadians(startLatitude)
        val endLatRadians = Math.toRadians(endLatitude)

        val a = Math.sin(latDelta / 2) * Math.sin(latDelta / 2) +
            Math.cos(startLatRadians) * Math.cos(endLatRadians) *
            Math.sin(lngDelta / 2) * Math.sin(lngDelta / 2)
        // c is the central angle in radians between the two points.
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return earthRadiusMeters * c
    }

    private fun nowIsoString(): String {
        // Formatted in UTC, so the offset is written as Z.
        return OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    private fun handleRequestNotification(tripRequests: List<TripRequestNotificationItem>) {
        // An empty list, which includes a failed fetch, clears the notification and resets the
        // signature.
        if (tripRequests.isEmpty()) {
            lastRequestSignature = null
            TripNotificationHelper.clearTripRequestNotification(this)
            return
        }

        val signature = buildRequestSignature(tripRequests)
        // Example: [b, a] followed by [a, b] gives the same "a|b", so no new post; [a, b, c] gives
        // "a|b|c", which posts.
        if (signature == lastRequestSignature) return

        // Only the first trip in API order is shown, together with the total count.
        val firstTrip = tripRequests.first()
        TripNotificationHelper.showTripRequestNotification(
            this,
            firstTrip.tripId,
            firstTrip.pickupAddress,
            firstTrip.dropoffAddress,
            1,
            tripRequests.size
        )
        lastRequestSignature = signature
    }

    private fun buildRequestSignature(tripRequests: List<TripRequestNotificationItem>): String {
        // Sorting makes the signature independent of API order. Duplicate ids are kept.
        return tripRequests
            .map { it.tripId }
            .sorted()
            .joinToString(separator = "|")
    }

    /**
     * Only IMPORTANCE_FOREGROUND matches this package, and a null process list counts as
     * background.
     */
    private fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false
        val packageName = applicationContext.packageName

        return appProcesses.any { process ->
            process.processName == packageName &&
                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    private suspend fun fetchAvailableTripRequests(): List<TripRequestNotificationItem> {
        val result = TripsApi.getAvailableTrips()

        // The failure is reported, then the call returns an empty list. In the background, that
        // clears any shown request.
        result.exceptionOrNull()?.let { error ->
            logServiceFailure(
                actionName = "fetchAvailableTripRequests",
                errorMessage = "Driver available-trip polling failed: ${error.message ?: error.javaClass.simpleName}",
                throwable = error
            )
        }

        return result
            .getOrElse { emptyList() }
            .map { trip ->
                TripRequestNotificationItem(
                    tripId = trip.id,
                    pickupAddress = trip.pickupAddress,
                    dropoffAddress = trip.dropoffAddress
                )
            }
    }
}
