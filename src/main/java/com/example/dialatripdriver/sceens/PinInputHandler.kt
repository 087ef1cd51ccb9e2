/*
 * Cleans PIN input by keeping digits only and at most six of them, so "a12-3456789" becomes
 * "123456", and then clears the validation error.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class PinInputHandler(
    private val pinState: MutableState<String>,
    private val validationErrorState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        val cleaned = value.filter { it.isDigit() }.take(6)
        setPin(pinState, cleaned)
        setValidationError(validationErrorState, "")
    }
}
