/*
 * Composable label for the contact save button that switches its text while the saving flag is
 * set.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmergencyContactSaveButtonLabel(private val isSavingEmergencyContact: MutableState<Boolean>) {
    // Content of the save button; the scope is the button's row
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the state value inside the composable makes the label redraw whenever the saving
        // flag flips.
        Text(
            text = if (isSavingEmergencyContact.value) {
                "Saving..."
            } else {
                "Save"
            }
        )
    }
}
