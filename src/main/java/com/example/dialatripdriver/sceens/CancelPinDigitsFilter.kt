/*
 * Text-change callback for the current cancel PIN that stores a cleaned value and clears the
 * shared status message.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class CancelPinDigitsFilter(
    private val currentEmergencyCancelPin: MutableState<String>,
    private val safetyPinStatusMessage: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        // Non-digits are dropped before the cut, so "12-34567" becomes "1234567" and then
        // "123456".
        currentEmergencyCancelPin.value = value.filter { char -> char.isDigit() }.take(6)
        safetyPinStatusMessage.value = ""
    }
}
