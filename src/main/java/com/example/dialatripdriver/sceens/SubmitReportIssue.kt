/*
 * Sends a driver safety report for the active trip and writes the outcome into shared Compose
 * state. The submitting flag is cleared before the branches run. On success it closes the dialog,
 * empties the text and shows a toast. On failure it logs the error and shows its message as the
 * status.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.dialatripdriver.SafetyApi
import com.example.dialatripdriver.TripsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun submitReportIssue(
    description: String,
    activeTrip: MutableState<TripsApi.TripItem?>,
    isSubmittingReportIssue: MutableState<Boolean>,
    context: Context,
    showReportIssueDialog: MutableState<Boolean>,
    reportIssueText: MutableState<String>,
    backendStatusMessage: MutableState<String>,
    scope: CoroutineScope
) {
    val currentTrip = activeTrip.value
    // When no trip is active, a null trip id is passed through.
    val result = SafetyApi.createReport("driver", currentTrip?.id, description)
    isSubmittingReportIssue.value = false
    result.onSuccess {
        showReportIssueDialog.value = false
        reportIssueText.value = ""
        backendStatusMessage.value = "Report submitted"
        Toast.makeText(context, "Report submitted", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { throwable: Throwable ->
        scope.launch { Log.e("MainActivity", "Submit report issue failed", throwable) }
        backendStatusMessage.value = throwable.message ?: "Could not submit report"
    }
}
