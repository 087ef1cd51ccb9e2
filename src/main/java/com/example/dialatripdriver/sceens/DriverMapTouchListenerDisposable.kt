/*
 * Effect cleanup that removes the map's touch listener by setting it to null.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class DriverMapTouchListenerDisposable(val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        mapView.setOnTouchListener(null)
    }
}
