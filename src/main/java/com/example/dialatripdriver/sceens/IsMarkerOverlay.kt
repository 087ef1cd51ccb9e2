/*
 * A predicate that is true only for osmdroid overlays that are Marker instances, subclasses
 * included.
 */
package com.example.dialatripdriver.sceens

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

internal object IsMarkerOverlay : (Overlay) -> Boolean {
    override fun invoke(overlay: Overlay): Boolean = overlay is Marker
}
