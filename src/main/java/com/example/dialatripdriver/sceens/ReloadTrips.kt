/*
 * Runs the same trip load as LoadTripsLauncher, but as a suspend function, so it runs in the
 * caller's coroutine and returns only after loadTrips returns.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.dialatripdriver.TripsApi

suspend fun reloadTrips(
    context: Context,
    trips: SnapshotStateList<TripsApi.TripItem>,
    passengerNames: SnapshotStateMap<String, String>,
    driverNames: SnapshotStateMap<String, String>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    liveWaitingRatePerMinute: MutableState<Double>
) {
    // Parameter names are mapped here: trips becomes tripsState and liveWaitingRatePerMinute
    // becomes waitingRatePerMinute, and showLoading stays true.
    loadTrips(
        context = context,
        tripsState = trips,
        passengerNames = passengerNames,
        driverNames = driverNames,
        errorMessage = errorMessage,
        isLoading = isLoading,
        waitingRatePerMinute = liveWaitingRatePerMinute,
        showLoading = true
    )
}
