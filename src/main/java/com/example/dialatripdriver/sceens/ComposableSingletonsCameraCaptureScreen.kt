/*
 * Keeps one prebuilt composable lambda for the camera capture screen's back button, shared by
 * every caller.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCameraCaptureScreen {
    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
}
