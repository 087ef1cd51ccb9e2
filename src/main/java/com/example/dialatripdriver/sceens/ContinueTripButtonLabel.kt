/*
 * Shows a waiting message as the button label while isUpdatingTrip is true, and the continue
 * prompt otherwise.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ContinueTripButtonLabel(
    val isUpdatingTrip: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading value during composition makes this text recompose whenever the shared state
        // changes.
        Text(if (isUpdatingTrip.value) "Please wait..." else "Continue Trip")
    }
}
