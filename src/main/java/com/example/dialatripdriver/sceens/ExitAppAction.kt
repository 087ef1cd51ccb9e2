/*
 * Exit-confirmation handler that hides the dialog state, then finishes the given activity.
 */
package com.example.dialatripdriver.sceens

import android.app.Activity
import androidx.compose.runtime.MutableState

internal class ExitAppAction(
    private val activity: Activity?,
    private val showExitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
        // With a null activity, only the dialog closes and the app stays open.
        activity?.finish()
    }
}
