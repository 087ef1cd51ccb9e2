/*
 * No-argument action that opens the reason popup by handing the keyboard controller, the focus
 * manager and the pin, error, reason, description and visibility states to openReasonPopup. The
 * caller owns these states and this object only keeps references to them, so any changes the
 * helper makes appear wherever the same states are read.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class OpenReasonPopupAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val pinState: MutableState<String>,
    private val validationErrorState: MutableState<String>,
    private val selectedReasonState: MutableState<String>,
    private val otherDescriptionState: MutableState<String>,
    private val showReasonPopupState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openReasonPopup(
            keyboardController = keyboardController,
            focusManager = focusManager,
            pinState = pinState,
            validationErrorState = validationErrorState,
            selectedReasonState = selectedReasonState,
            otherDescriptionState = otherDescriptionState,
            showReasonPopupState = showReasonPopupState,
        )
    }
}
