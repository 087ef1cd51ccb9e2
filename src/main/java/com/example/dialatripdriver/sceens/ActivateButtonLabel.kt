/*
 * Supplies the label for a button row, reading the shared isActivatingEmergency flag so the text
 * switches to a progress wording while activation runs.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ActivateButtonLabel(
    private val isActivatingEmergency: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (isActivatingEmergency.value) "Preparing..." else "Activate"
        )
    }
}
