package com.example.dialatripdriver.sceens

// The permission result is ignored.
internal object NotificationPermissionResultHandler : (Boolean) -> Unit {
    /**
     * Grant and denial both return Unit, so neither changes any state.
     */
    override fun invoke(granted: Boolean) = Unit
}
