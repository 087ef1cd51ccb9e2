/*
 * Renders the text for an emergency-cancel button inside its row, showing the in-progress wording
 * while isSubmitting is true.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EmergencyCancelLabel(
    private val isSubmitting: Boolean,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(
            if (isSubmitting) {
                "Cancelling..."
            } else {
                "Cancel Emergency"
            },
        )
    }
}
