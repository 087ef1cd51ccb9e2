/*
 * Disposal result whose dispose does nothing, for effects with no cleanup.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.DisposableEffectResult

class DriverEmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
