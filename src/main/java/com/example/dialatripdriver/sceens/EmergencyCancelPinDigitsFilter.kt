/*
 * Text-change callback for the new cancel PIN that keeps only digits and resets the shared status
 * message.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class EmergencyCancelPinDigitsFilter(
    private val emergencyCancelPin: MutableState<String>,
    private val safetyPinStatusMessage: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        // Letters are removed before the six-digit cap, so "ab1234567" keeps "123456".
        emergencyCancelPin.value = value.filter { char -> char.isDigit() }.take(6)
        safetyPinStatusMessage.value = ""
    }
}
