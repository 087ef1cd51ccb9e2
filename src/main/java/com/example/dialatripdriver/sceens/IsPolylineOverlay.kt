/*
 * A predicate that is true only for osmdroid overlays that are Polyline instances, subclasses
 * included.
 */
package com.example.dialatripdriver.sceens

import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

internal object IsPolylineOverlay : (Overlay) -> Boolean {
    override fun invoke(overlay: Overlay): Boolean = overlay is Polyline
}
