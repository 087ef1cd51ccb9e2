/*
 * Submit callback for the report-issue dialog. It checks the typed text, marks submission as in
 * progress and starts submitReportIssue in a coroutine on the given scope. That function later
 * resets the flag and updates the dialog state.
 */
package com.example.dialatripdriver.sceens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.dialatripdriver.TripsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitReportIssueAction(
    private val scope: CoroutineScope,
    private val reportIssueText: MutableState<String>,
    private val backendStatusMessage: MutableState<String>,
    private val isSubmittingReportIssue: MutableState<Boolean>,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val context: Context,
    private val showReportIssueDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Whitespace-only input such as "   " trims to empty and is rejected with a status
        // message, so it never reaches SafetyApi.
        val description = reportIssueText.value.trim()
        if (description.isBlank()) {
            backendStatusMessage.value = "Please enter a description"
            return
        }
        // This is set before launching, so the button label switches to "Submitting..." at once.
        isSubmittingReportIssue.value = true
        scope.launch {
            submitReportIssue(
                description = description,
                activeTrip = activeTrip,
                isSubmittingReportIssue = isSubmittingReportIssue,
                context = context,
                showReportIssueDialog = showReportIssueDialog,
                reportIssueText = reportIssueText,
                backendStatusMessage = backendStatusMessage,
                scope = scope
            )
        }
    }
}
