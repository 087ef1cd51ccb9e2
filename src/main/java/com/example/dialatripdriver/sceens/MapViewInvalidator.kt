/*
 * Stateless callback that makes an osmdroid MapView redraw by invalidating it.
 */
package com.example.dialatripdriver.sceens

import org.osmdroid.views.MapView

object MapViewInvalidator : (MapView) -> Unit {
    override fun invoke(mapView: MapView) {
        mapView.invalidate()
    }
}
