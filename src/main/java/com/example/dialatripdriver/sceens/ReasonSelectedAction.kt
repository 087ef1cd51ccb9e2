/*
 * Action for tapping one reason in the popup. It records the tapped reason as the selection and
 * clears the validation error before deciding whether to submit, so the chosen reason is shown
 * even when nothing is sent yet. A description for "Other" is sent later by the separate Other
 * submit actions.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ReasonSelectedAction(
    private val reason: String,
    private val selectedReasonState: MutableState<String>,
    private val validationErrorState: MutableState<String>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onSubmit: (String, String, String?) -> Unit,
    private val pinState: MutableState<String>,
    private val showReasonPopupState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setSelectedReason(selectedReasonState, reason)
        setValidationError(validationErrorState, "")

        // Any reason except "Other" is submitted right away; "Other" waits for a description.
        if (reason != "Other") {
            // No otherDescription is passed here, so submitReason uses its default value for that
            // parameter.
            submitReason(
                keyboardController = keyboardController,
                focusManager = focusManager,
                onSubmit = onSubmit,
                pinState = pinState,
                validationErrorState = validationErrorState,
                showReasonPopupState = showReasonPopupState,
                finalReason = reason,
            )
        }
    }
}
