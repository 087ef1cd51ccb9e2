/*
 * Draws a password-visibility icon from a Boolean state that is handed in, which is the same kind
 * of state TogglePasswordVisibility flips. Reading the value while composing makes the icon redraw
 * when it changes.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordVisibilityIcon(private val showPassword: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (showPassword.value) {
                Icons.Default.VisibilityOff
            } else {
                Icons.Default.Visibility
            },
            contentDescription = "Toggle password visibility"
        )
    }
}
