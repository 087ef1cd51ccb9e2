/*
 * Keyboard submit action for the "Other" reason: it calls submitReason with the fixed reason
 * "Other" and the current description. The description is read each time the key is pressed, not
 * when the object is built, so it reflects the latest text in otherDescriptionState.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class OtherReasonKeyboardSubmitAction(
    private val otherDescriptionState: MutableState<String>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onSubmit: (String, String, String?) -> Unit,
    private val pinState: MutableState<String>,
    private val validationErrorState: MutableState<String>,
    private val showReasonPopupState: MutableState<Boolean>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardActionScope: KeyboardActionScope) {
        // The selected reason state is not consulted here, because the reason passed is always
        // "Other".
        submitReason(
            keyboardController = keyboardController,
            focusManager = focusManager,
            onSubmit = onSubmit,
            pinState = pinState,
            validationErrorState = validationErrorState,
            showReasonPopupState = showReasonPopupState,
            finalReason = "Other",
            otherDescription = getOtherDescription(otherDescriptionState),
        )
    }
}
