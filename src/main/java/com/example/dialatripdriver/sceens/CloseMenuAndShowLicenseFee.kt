/*
 * Menu action that collapses the menu and raises the shared flag that shows the license fee
 * screen.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class CloseMenuAndShowLicenseFee(
    private val menuExpanded: MutableState<Boolean>,
    private val showLicenseFeeScreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        showLicenseFeeScreen.value = true
    }
}
