/*
 * Closes the report-issue dialog by clearing the shared visibility flag when invoked.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class CloseReportIssueDialogAction(
    private val showReportIssueDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showReportIssueDialog.value = false
    }
}
