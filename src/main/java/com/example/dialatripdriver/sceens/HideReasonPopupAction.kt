/*
 * Closes the reason popup by setting the shared visibility state to false through
 * setShowReasonPopup.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class HideReasonPopupAction(
    private val showReasonPopupState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowReasonPopup(showReasonPopupState, false)
    }
}
