package com.example.dialatripdriver

import kotlinx.serialization.Serializable

/**
 * A row of the backend's driver_profiles table (snake_case columns, see SupabaseRest.json). The
 * account fields at the end are set by the backend's admins and read by DriverAccessChecker.
 */
@Serializable
data class DriverProfile(
    val id: String,
    val email: String = "",
    val fullName: String = "",
    val phone: String = "",
    val payshapNumber: String = "",
    val isDriver: Boolean = true,
    val isVerifiedDriver: Boolean = false,
    val createdAtUtc: String = "",
    val updatedAtUtc: String = "",
    val whatsappOptIn: Boolean = false,
    val whatsappUpdatedAtUtc: String = "",
    val termsAcceptedAtUtc: String = "",
    val idOrPassportNumber: String = "",
    val vehicleLicenseDiscType: String = "",
    val idPhotoStorageKey: String? = null,
    val vehicleMake: String = "",
    val vehicleModel: String = "",
    val vehicleRegistration: String = "",
    val vehicleColor: String? = null,
    val operatingLicenseStorageKey: String? = null,
    val licenseDiscStorageKey: String? = null,
    val vehiclePhotoStorageKey: String? = null,
    val driverProfilePhotoStorageKey: String? = null,
    val backgroundCheckStatus: String = "pending",
    val driverLicenseStorageKey: String? = null,
    val isEligible: Boolean? = null,
    val rejectionReasonsJson: String? = null,
    val matchScore: Double? = null,
    val reviewedAtUtc: String? = null,
    val reviewedByUserId: String? = null,
    val reviewNotes: String? = null,
    val operatingLicenseExpiryDate: String? = null,
    val operatingLicenseIssueDate: String? = null,
    val accountStatus: String? = null,
    val trialEndsAt: String? = null,
    val commissionsPaidUntil: String? = null,
    val lockMessage: String? = null,
    val isAvailable: Boolean = false
)
