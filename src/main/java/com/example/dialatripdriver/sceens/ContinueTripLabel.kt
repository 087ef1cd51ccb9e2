/*
 * Shows a label reading "Continue Trip", or "Please wait..." while the shared trip-update flag is
 * true.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ContinueTripLabel(private val isUpdatingTrip: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading the state's value during composition makes this text recompose whenever the flag
        // changes.
        Text(if (isUpdatingTrip.value) "Please wait..." else "Continue Trip")
    }
}
