/*
 * Renders the confirm button's text inside a row: "Saving..." while the availability-update flag
 * it reads is true, "Confirm" otherwise. Reading the delegated state makes the label recompose
 * when the flag changes.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

internal class DriverConfirmButtonLabel(
    isUpdatingDriverAvailabilityState: MutableState<Boolean>,
) {
    private val isUpdatingDriverAvailability by isUpdatingDriverAvailabilityState

    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (isUpdatingDriverAvailability) "Saving..." else "Confirm")
    }
}
