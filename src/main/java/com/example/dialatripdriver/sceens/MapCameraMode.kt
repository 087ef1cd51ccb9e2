package com.example.dialatripdriver.sceens

/** FOLLOW keeps the camera on the driver, FREE leaves it where it is, HOLD keeps a route preview in view. */
enum class MapCameraMode {
    FOLLOW,
    FREE,
    HOLD
}
