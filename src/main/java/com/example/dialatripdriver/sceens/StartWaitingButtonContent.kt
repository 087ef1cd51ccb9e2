/*
 * Renders the start-waiting button label, showing the busy text while the isUpdatingTripState flag
 * that StartWaitingAction raises is true.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StartWaitingButtonContent(private val isUpdatingTripState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            if (isUpdatingTripState.value) {
                "Please wait..."
            } else {
                "Start Waiting"
            }
        )
    }
}
