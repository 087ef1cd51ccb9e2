package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ContinueTripButtonText(isUpdatingTrip: MutableState<Boolean>) {
    // Reading the flag here makes the label update whenever it changes.
    Text(if (isUpdatingTrip.value) "Please wait..." else "Continue Trip")
}
