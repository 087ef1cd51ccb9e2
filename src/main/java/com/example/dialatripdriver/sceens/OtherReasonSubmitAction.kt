/*
 * Button counterpart of OtherReasonKeyboardSubmitAction that submits the fixed reason "Other" with
 * the description read from otherDescriptionState at the moment of the tap. The pin, error and
 * popup-visibility states go to submitReason along with onSubmit, so both submit paths share the
 * same helper.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class OtherReasonSubmitAction(
    private val otherDescriptionState: MutableState<String>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onSubmit: (String, String, String?) -> Unit,
    private val pinState: MutableState<String>,
    private val validationErrorState: MutableState<String>,
    private val showReasonPopupState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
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
