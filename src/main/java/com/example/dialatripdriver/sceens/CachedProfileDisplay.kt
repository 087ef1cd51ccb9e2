package com.example.dialatripdriver.sceens

import kotlinx.serialization.Serializable

/**
 * Cached profile data for display.
 * Null defaults let deserialization succeed when fields are missing.
 */
@Serializable
data class CachedProfileDisplay(
    val fullName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val maskedIdNumber: String? = null,
    val verificationStatus: String? = null,
    val vehicleMake: String? = null,
    val vehicleModel: String? = null,
    val vehicleRegistration: String? = null,
    val profilePhotoUrl: String? = null
)
