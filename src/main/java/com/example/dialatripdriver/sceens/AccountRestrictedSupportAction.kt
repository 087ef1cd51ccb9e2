/*
 * Wraps a support-click callback as a no-argument function object that forwards each call
 * unchanged.
 */
package com.example.dialatripdriver.sceens

internal class AccountRestrictedSupportAction(
    private val onSupportClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSupportClick()
    }
}
