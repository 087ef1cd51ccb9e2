/*
 * Click handler that expands the active-trip panel by setting the shared Compose flag to true.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class ExpandActiveTripAction(
    private val isActiveTripExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isActiveTripExpanded.value = true
    }
}
