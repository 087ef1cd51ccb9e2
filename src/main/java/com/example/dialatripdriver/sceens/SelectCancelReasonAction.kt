/*
 * When invoked, copies one fixed cancel reason into shared Compose state, so each reason option
 * holds its own instance.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class SelectCancelReasonAction(
    private val reason: String,
    private val selectedCancelReason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCancelReason.value = reason
    }
}
