/*
 * Picks the submit button caption from the shared submitting flag, so the label recomposes when
 * that flag changes.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SubmitButtonLabel(isSubmittingReportIssue: MutableState<Boolean>) {
    Text(if (isSubmittingReportIssue.value) "Submitting..." else "Submit")
}
