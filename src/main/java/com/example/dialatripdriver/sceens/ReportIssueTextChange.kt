/*
 * Callback that copies each edited description string into the shared report text state.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class ReportIssueTextChange(private val reportIssueText: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(text: String) {
        reportIssueText.value = text
    }
}
