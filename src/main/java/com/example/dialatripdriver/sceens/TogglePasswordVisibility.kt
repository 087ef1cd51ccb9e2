/*
 * Inverts the password-visibility flag on each call, so composables that read that state
 * recompose.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class TogglePasswordVisibility(
    private val showPassword: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPassword.value = !showPassword.value
    }
}
