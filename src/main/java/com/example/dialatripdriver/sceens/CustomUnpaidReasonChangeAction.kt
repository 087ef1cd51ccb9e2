/*
 * Callback that stores each typed value in customUnpaidReason, replacing the old text whole.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class CustomUnpaidReasonChangeAction(
    private val customUnpaidReason: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        customUnpaidReason.value = value
    }
}
