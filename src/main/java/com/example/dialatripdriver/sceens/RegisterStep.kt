/*
 * Names the stages of driver registration: account, vehicle, six photo captures, review and
 * success.
 */
package com.example.dialatripdriver.sceens

internal enum class RegisterStep {
    ACCOUNT,
    VEHICLE,
    ID_CAPTURE,
    DRIVER_LICENSE_CAPTURE,
    DISC_CAPTURE,
    OPERATING_LICENSE_CAPTURE,
    VEHICLE_CAPTURE,
    PROFILE_CAPTURE,
    REVIEW,
    SUCCESS
}
