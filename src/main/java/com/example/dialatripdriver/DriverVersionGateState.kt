package com.example.dialatripdriver

/** What DriverVersionGate shows: the check, the app, or an update screen over or instead of it. */
sealed class DriverVersionGateState {
    object Checking : DriverVersionGateState()
    object Ready : DriverVersionGateState()
    data class UpdateRequired(val versionInfo: VersionCheckApi.AppVersionInfo) : DriverVersionGateState()
    data class SoftUpdate(val versionInfo: VersionCheckApi.AppVersionInfo) : DriverVersionGateState()
}
