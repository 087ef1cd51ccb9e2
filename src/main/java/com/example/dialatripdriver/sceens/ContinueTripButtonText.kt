/*
 * Shows the continue-trip button label, switching to a wait message while the shared updating flag
 * is true.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ContinueTripButtonText(
    isUpdatingTrip: MutableState<Boolean>
) {
    Text(if (isUpdatingTrip.value) "Please wait..." else "Continue Trip")
}
