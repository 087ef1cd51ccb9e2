/*
 * Menu action that collapses the menu and raises the shared flag that shows the contact screen.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class CloseMenuAndShowContact(
    private val menuExpanded: MutableState<Boolean>,
    private val showContactScreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        showContactScreen.value = true
    }
}
