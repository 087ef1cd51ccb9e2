package com.example.dialatripdriver.sceens

/** The framing guide CameraCaptureScreen draws for each registration photo. */
enum class CaptureGuideType {
    ID_CARD,
    GREEN_BOOK,
    DRIVER_LICENSE,
    LICENSE_DISC,
    VEHICLE_FRONT_LEFT,
    DRIVER_PROFILE
}
