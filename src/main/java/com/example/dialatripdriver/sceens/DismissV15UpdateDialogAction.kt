/*
 * Invoked as a no-argument function, it hands its stored preferences and dialog state to
 * closeV15UpdateDialog.
 */
package com.example.dialatripdriver.sceens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class DismissV15UpdateDialogAction(
    private val v15UpdatePrefs: SharedPreferences,
    private val showV15UpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeV15UpdateDialog(v15UpdatePrefs, showV15UpdateDialog)
    }
}
