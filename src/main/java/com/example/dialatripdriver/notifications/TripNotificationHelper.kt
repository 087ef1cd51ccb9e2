/*
 * Sets up two notification channels and builds the notifications posted on them: a low-importance
 * ongoing shift notification and a high-importance trip-request notification.
 * createNotificationChannels has to run before anything is posted, because Android shows a
 * notification only if its channel exists. Both notifications open MainActivity through the same
 * PendingIntent. The request notification is posted and cancelled under one fixed id.
 */
package com.example.dialatripdriver.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.example.dialatripdriver.MainActivity

/**
 * The notifications of TripPollingService: its ongoing shift notification (id 1001) and the one
 * trip-request notification, which opens the app.
 */
object TripNotificationHelper {
    private const val SERVICE_CHANNEL_ID = "driver_shift"
    private const val REQUEST_CHANNEL_ID = "trip_requests"
    const val FOREGROUND_NOTIFICATION_ID = 1001
    /**
     * Because the id is fixed, each new request notification replaces the one already shown
     * instead of stacking beside it.
     */
    const val TRIP_REQUEST_NOTIFICATION_ID = 1002

    fun createNotificationChannels(context: Context) {
        val manager = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Creating a channel that already exists does not reset settings the user changed, so this
        // can run on every start.
        manager.createNotificationChannel(
            NotificationChannel(SERVICE_CHANNEL_ID, "Driver shift", NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel(REQUEST_CHANNEL_ID, "Trip requests", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * Request code 0 and an equal Intent give both notifications the same PendingIntent, and
     * FLAG_UPDATE_CURRENT keeps it current. CLEAR_TOP reuses a running MainActivity by clearing
     * any activities above it.
     */
    private fun openAppIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun buildForegroundServiceNotification(context: Context): Notification =
        NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Dial-A-Trip Driver is on shift")
            .setContentText("Checking for trip requests near you")
            .setOngoing(true)
            .setContentIntent(openAppIntent(context))
            .build()

    /** Shows the first open request ([position] of [totalCount]) with its pickup and dropoff. */
    fun showTripRequestNotification(
        context: Context,
        tripId: String,
        pickupAddress: String?,
        dropoffAddress: String?,
        position: Int,
        totalCount: Int
    ) {
        // A null or blank address falls back to a label, so (null, "Main St") gives "Pickup → Main
        // St".
        val route = "${pickupAddress.orEmpty().ifBlank { "Pickup" }} → ${dropoffAddress.orEmpty().ifBlank { "Dropoff" }}"
        // With totalCount 3 and position 1, the title reads "3 open trip requests" and the subtext
        // reads "1 of 3". Tapping the notification dismisses it.
        val notification = NotificationCompat.Builder(context, REQUEST_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(if (totalCount == 1) "New trip request" else "$totalCount open trip requests")
            .setContentText(route)
            .setSubText("$position of $totalCount")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context))
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(TRIP_REQUEST_NOTIFICATION_ID, notification)
    }

    fun clearTripRequestNotification(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(TRIP_REQUEST_NOTIFICATION_ID)
    }
}
