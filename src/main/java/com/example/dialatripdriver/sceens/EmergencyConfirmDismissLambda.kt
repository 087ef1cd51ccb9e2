/*
 * Builds a callback that only hides the emergency confirmation dialog.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

fun emergencyConfirmDismissLambda(showEmergencyConfirmDialog: MutableState<Boolean>): () -> Unit =
    { showEmergencyConfirmDialog.value = false }
