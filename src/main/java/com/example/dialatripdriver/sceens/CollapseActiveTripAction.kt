/*
 * Click handler that collapses the active-trip panel by writing false into shared Compose state.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

internal class CollapseActiveTripAction(
    private val isActiveTripExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isActiveTripExpanded.value = false
    }
}
