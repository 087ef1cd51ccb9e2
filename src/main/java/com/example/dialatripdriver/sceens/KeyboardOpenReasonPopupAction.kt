/*
 * Keyboard IME action that opens the reason popup by passing every captured UI state to the shared
 * openReasonPopup helper. It holds the same states as OpenReasonPopupAction, so the keyboard
 * action and a tap both lead to the same helper call.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class KeyboardOpenReasonPopupAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val pinState: MutableState<String>,
    private val validationErrorState: MutableState<String>,
    private val selectedReasonState: MutableState<String>,
    private val otherDescriptionState: MutableState<String>,
    private val showReasonPopupState: MutableState<Boolean>,
) : (KeyboardActionScope) -> Unit {
    /**
     * The KeyboardActionScope is not read, so only the captured states shape the result. The
     * keyboard controller may be null and is passed on unchanged.
     */
    override fun invoke(keyboardActionScope: KeyboardActionScope) {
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
