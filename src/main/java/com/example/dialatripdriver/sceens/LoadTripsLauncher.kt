/*
 * Wraps a trip load as a no-argument callback: the constructor captures a coroutine scope, a
 * Context and the shared Compose state holders, and each call hands them to loadTrips with
 * showLoading set to true.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.dialatripdriver.TripsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed wherever a no-argument lambda is expected,
 * without the caller holding a scope.
 */
class LoadTripsLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val trips: SnapshotStateList<TripsApi.TripItem>,
    private val passengerNames: SnapshotStateMap<String, String>,
    private val driverNames: SnapshotStateMap<String, String>,
    private val errorMessage: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val liveWaitingRatePerMinute: MutableState<Double>
) : () -> Unit {
    override fun invoke() {
        // Returns at once, and each call starts a separate coroutine that nothing here cancels, so
        // two quick calls run two loads on the same state.
        scope.launch {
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
    }
}
