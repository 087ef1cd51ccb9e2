/*
 * Handles edits to the free-text description for the "Other" reason: it stores the new text and
 * clears any validation error, so an old message disappears as soon as the user types.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class OtherDescriptionChangeHandler(
    private val otherDescriptionState: MutableState<String>,
    private val validationErrorState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        setOtherDescription(otherDescriptionState, text)
        setValidationError(validationErrorState, "")
    }
}
