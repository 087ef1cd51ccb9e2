/*
 * Phone-number input callback that keeps only digits and '+'.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class EmergencyContactPhoneFilter(private val emergencyContactPhone: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(value: String) {
        // Plus signs may appear anywhere, so "+44 20-7" stores "+44207", and the result is capped
        // at 20 characters.
        emergencyContactPhone.value = value.filter { char -> char.isDigit() || char == '+' }.take(20)
    }
}
