/*
 * Click callback that does nothing when it is invoked.
 */
package com.example.dialatripdriver.sceens

internal object DriverFloatingTripInfoPanelClick : () -> Unit {
    override fun invoke() {}
}
