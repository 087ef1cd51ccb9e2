/*
 * Text-change callback for the confirm PIN field that stores only digits and resets the shared
 * status message.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class ConfirmCancelPinDigitsFilter(
    private val confirmEmergencyCancelPin: MutableState<String>,
    private val safetyPinStatusMessage: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        // Digits past the sixth are ignored, so pasting "9876543" stores "987654".
        confirmEmergencyCancelPin.value =
            value.filter { char -> char.isDigit() }.take(6)
        safetyPinStatusMessage.value = ""
    }
}
