/*
 * Submits the driver's rating for one trip through TripsApi and applies the outcome to shared
 * Compose state. The submitting flag is cleared first. Success records the trip as rated, clears
 * its pending-rating entry, closes the dialog and confirms with a status message and a toast.
 * Failure shows the error text and hands logging to TripRatingError on a separate coroutine.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.example.dialatripdriver.TripsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TripRatingSubmit(
    private val tripId: String,
    private val rating: Int,
    isSubmittingTripRatingState: MutableState<Boolean>,
    private val context: Context,
    ratedTripIdsState: MutableState<Set<String>>,
    showTripRatingDialogState: MutableState<Boolean>,
    ratingTripIdState: MutableState<String?>,
    backendStatusMessageState: MutableState<String>,
    private val scope: CoroutineScope,
) : suspend (CoroutineScope) -> Unit {
    private var isSubmittingTripRating by isSubmittingTripRatingState
    private var ratedTripIds by ratedTripIdsState
    private var showTripRatingDialog by showTripRatingDialogState
    private var ratingTripId by ratingTripIdState
    private var backendStatusMessage by backendStatusMessageState

    override suspend fun invoke(coroutineScope: CoroutineScope) {
                    val result = TripsApi.submitTripRating(tripId = tripId, rating = rating)
                    // Cleared before branching, so the flag is false after either outcome.
                    isSubmittingTripRating = false
                    result.onSuccess {
                        // Builds a new set and reassigns it so the state change is observed;
                        // adding an id that is already rated leaves the set equal.
                        ratedTripIds = ratedTripIds + tripId
                        clearPendingDriverRatingTrip(context, tripId)
                        showTripRatingDialog = false
                        ratingTripId = null
                        backendStatusMessage = "Thank you for rating the passenger"
                        Toast.makeText(context, "Rating submitted", Toast.LENGTH_SHORT).show()
                    }.onFailure { error ->
                        scope.launch(block = TripRatingError(error))
                        backendStatusMessage = error.message ?: "Could not submit rating"
                    }
    }

}
