/*
 * Compose effect cleanup that stops this listener's location updates; a null manager or an
 * exception from removal is swallowed, so disposal never throws.
 */
package com.example.dialatripdriver.sceens

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

class DriverLocationListenerRemover(val locationManager: LocationManager?, val locationListener: DriverLocationListener) : DisposableEffectResult {
    override fun dispose() {
        try {
            locationManager?.removeUpdates(locationListener)
        } catch (_: Exception) {
        }
    }
}
