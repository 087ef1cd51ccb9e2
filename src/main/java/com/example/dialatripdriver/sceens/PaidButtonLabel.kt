/*
 * Labels the PAID button from isUpdatingTrip, showing "Please wait..." while an update runs.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PaidButtonLabel(
    private val isUpdatingTrip: MutableState<Boolean>,
) {
    /**
     * As a RowScope extension, this can stand in for a Button content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (isUpdatingTrip.value) "Please wait..." else "PAID",
        )
    }
}
