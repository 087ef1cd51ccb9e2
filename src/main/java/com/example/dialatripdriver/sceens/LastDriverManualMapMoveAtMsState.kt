/*
 * Each call returns a new, unshared MutableState whose starting value is 0L.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LastDriverManualMapMoveAtMsState : () -> MutableState<Long> {
    override fun invoke(): MutableState<Long> = mutableStateOf(0L)
}
