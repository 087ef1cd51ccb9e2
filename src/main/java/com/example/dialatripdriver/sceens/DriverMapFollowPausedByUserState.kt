/*
 * Each call returns a new, unshared MutableState whose initial value is false.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DriverMapFollowPausedByUserState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
