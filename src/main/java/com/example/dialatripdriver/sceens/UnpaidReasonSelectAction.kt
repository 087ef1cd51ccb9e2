/*
 * Callback bound to one fixed reason string, which it writes into selectedUnpaidReason when
 * invoked.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class UnpaidReasonSelectAction(
    private val reason: String,
    private val selectedUnpaidReason: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedUnpaidReason.value = reason
    }
}
