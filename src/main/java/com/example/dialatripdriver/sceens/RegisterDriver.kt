/*
 * Runs the whole driver sign-up as one suspend call: it creates an auth account, signs in for
 * tokens, saves the session, writes a base driver profile, uploads six document photos, then
 * upserts the profile again with the returned storage keys. Results reach the caller only through
 * the MutableState parameters. Each failure branch sets errorText, clears progressText and resets
 * isSubmitting before returning. Every step needs the one before it, because uploads and upserts
 * use the user id and access token from login, and the final upsert needs each upload's key.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.dialatripdriver.AuthApi
import com.example.dialatripdriver.DriverProfile
import com.example.dialatripdriver.DriverVerificationApi
import com.example.dialatripdriver.SessionManager
import java.time.Instant
import java.util.Locale

/**
 * The clean* strings are used as given, while the state-held text fields are trimmed inside. The
 * six photo URI states are read with !! before their uploads, so each must hold a value when the
 * flow reaches it.
 */
internal suspend fun registerDriver(
    context: Context,
    cleanFirstName: String,
    cleanSurname: String,
    cleanMake: String,
    cleanModel: String,
    cleanRegistration: String,
    email: MutableState<String>,
    password: MutableState<String>,
    errorText: MutableState<String>,
    progressText: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    phone: MutableState<String>,
    payshapNumber: MutableState<String>,
    idNumber: MutableState<String>,
    useGreenBook: MutableState<Boolean>,
    idPhotoUri: MutableState<Uri?>,
    driverLicensePhotoUri: MutableState<Uri?>,
    discPhotoUri: MutableState<Uri?>,
    operatingLicenseUri: MutableState<Uri?>,
    vehiclePhotoUri: MutableState<Uri?>,
    profilePhotoUri: MutableState<Uri?>,
    step: MutableState<RegisterStep>
) {
    val safeEmail = email.value.trim().lowercase(Locale.ROOT)

    // 1. Create driver auth account
    val registerResult = AuthApi.register(
        email = safeEmail,
        password = password.value
    )

    if (registerResult.isFailure) {
        val registerError = registerResult.exceptionOrNull()?.message.orEmpty()

        // A failure whose message mentions "already registered" is not treated as fatal and falls
        // through to login, where the password decides whether the flow continues. Any other
        // registration failure ends the flow here.
        if (
            !registerError.contains("already registered", ignoreCase = true) &&
            !registerError.contains("user already registered", ignoreCase = true)
        ) {
            // A null or blank error message falls back to the generic text.
            errorText.value = registerError.ifBlank { "Driver account registration failed" }
            progressText.value = ""
            isSubmitting.value = false
            return
        }
    }

    // 2. Login immediately to get fresh tokens for storage uploads and driver profile upsert
    progressText.value = "Signing in..."

    // Login runs even right after a fresh registration, because its tokens authorize every later
    // upload and profile write.
    val loginResult = AuthApi.login(
        email = safeEmail,
        password = password.value
    )

    if (loginResult.isFailure) {
        errorText.value = loginResult.exceptionOrNull()?.message ?: "Login failed after registration"
        progressText.value = ""
        isSubmitting.value = false
        return
    }

    val loginBody = loginResult.getOrNull()
    val loggedInUserId = loginBody?.user?.id.orEmpty()
    // Prefers the email the server reports, trimmed. If that is null or blank, it falls back to
    // safeEmail.
    val loggedInEmail = loginBody?.user?.email?.trim().takeIf { !it.isNullOrBlank() } ?: safeEmail
    val accessToken = loginBody?.accessToken.orEmpty()
    val refreshToken = loginBody?.refreshToken.orEmpty()

    // orEmpty above turns a missing id into "", and this check catches it. The id is needed as the
    // profile key and as the upload owner.
    if (loggedInUserId.isBlank()) {
        errorText.value = "Could not get user id"
        progressText.value = ""
        isSubmitting.value = false
        return
    }

    // Both tokens must be present before the session is stored. Only the access token is used by
    // the calls below.
    if (accessToken.isBlank() || refreshToken.isBlank()) {
        errorText.value = "Driver session incomplete"
        progressText.value = ""
        isSubmitting.value = false
        return
    }

    // The session is saved before any profile work, so it stays stored even if a later step fails.
    SessionManager.saveLoginSession(
        context = context,
        accessToken = accessToken,
        refreshToken = refreshToken,
        userId = loggedInUserId,
        email = loggedInEmail
    )

    // A single ISO-8601 UTC timestamp from Instant.toString is shared by the created, updated,
    // WhatsApp and terms fields in both profile writes.
    val nowUtc = Instant.now().toString()

    // 3. Save base driver profile FIRST
    progressText.value = "Saving base driver profile..."

    // The base row is written before any upload, with every storage key and review field null,
    // backgroundCheckStatus "pending" and isVerifiedDriver false. fullName trims the joined names,
    // so an empty surname gives "Ann" rather than "Ann ".
    val baseProfile = DriverProfile(
        id = loggedInUserId,
        email = loggedInEmail,
        fullName = "$cleanFirstName $cleanSurname".trim(),
        phone = phone.value.trim(),
        payshapNumber = payshapNumber.value.trim(),
        isDriver = true,
        isVerifiedDriver = false,
        createdAtUtc = nowUtc,
        updatedAtUtc = nowUtc,

        whatsappOptIn = true,
        whatsappUpdatedAtUtc = nowUtc,
        termsAcceptedAtUtc = nowUtc,

        idOrPassportNumber = idNumber.value.trim(),
        vehicleLicenseDiscType = if (useGreenBook.value) "green_book" else "card",

        idPhotoStorageKey = null,
        vehicleMake = cleanMake,
        vehicleModel = cleanModel,
        vehicleRegistration = cleanRegistration,

        operatingLicenseStorageKey = null,
        licenseDiscStorageKey = null,
        vehiclePhotoStorageKey = null,
        driverProfilePhotoStorageKey = null,
        backgroundCheckStatus = "pending",
        driverLicenseStorageKey = null,
        isEligible = null,
        rejectionReasonsJson = null,
        matchScore = null,
        reviewedAtUtc = null,
        reviewedByUserId = null,
        reviewNotes = null,
        operatingLicenseExpiryDate = null,
        operatingLicenseIssueDate = null
    )

    // If this write fails, the flow stops before any upload starts.
    val baseUpsertResult = DriverVerificationApi.upsertDriverProfile(baseProfile, accessToken)
    baseUpsertResult.exceptionOrNull()?.let { error ->
        errorText.value = error.message ?: "Saving base driver profile failed"
        progressText.value = ""
        isSubmitting.value = false
        return
    }

    // 4. Upload ID photo
    progressText.value = "Uploading ID photo..."
    // Uploads run in a fixed order, each to its own folder name tagged with the user id. The first
    // failure aborts the flow; files already uploaded remain, and the stored profile keeps its
    // null keys.
    val idUploadResult = DriverVerificationApi.uploadImage(
        context = context,
        uri = idPhotoUri.value!!,
        folder = "id",
        userId = loggedInUserId,
        accessToken = accessToken
    )
    idUploadResult.exceptionOrNull()?.let { error ->
        errorText.value = error.message ?: "ID photo upload failed"
        progressText.value = ""
        isSubmitting.value = false
        return
    }
    // Failure has already returned above, so this holds the storage key from the successful
    // upload.
    val idKey = idUploadResult.getOrNull()

    // 5. Upload driver's license photo
    progressText.value = "Uploading driver's license photo..."
    val driverLicenseUploadResult = DriverVerificationApi.uploadImage(
        context = context,
        uri = driverLicensePhotoUri.value!!,
        folder = "driver_license",
        userId = loggedInUserId,
        accessToken = accessToken
    )
    driverLicenseUploadResult.exceptionOrNull()?.let { error ->
        errorText.value = error.message ?: "Driver's license photo upload failed"
        progressText.value = ""
        isSubmitting.value = false
        return
    }
    val driverLicenseKey = driverLicenseUploadResult.getOrNull()

    // 6. Upload disc photo
    progressText.value = "Uploading license disc..."
    // The disc photo goes to "license_disc" whether useGreenBook is set or not. The flag only
    // changes vehicleLicenseDiscType.
    val discUploadResult = DriverVerificationApi.uploadImage(
        context = context,
        uri = discPhotoUri.value!!,
        folder = "license_disc",
        userId = loggedInUserId,
        accessToken = accessToken
    )
    discUploadResult.exceptionOrNull()?.let { error ->
        errorText.value = error.message ?: "License disc upload failed"
        progressText.value = ""
        isSubmitting.value = false
        return
    }
    val discKey = discUploadResult.getOrNull()

    // 7. Upload operating license
    progressText.value = "Uploading operating license..."
    val operatingLicenseUploadResult = DriverVerificationApi.uploadImage(
        context = context,
        uri = operatingLicenseUri.value!!,
        folder = "operating_license",
        userId = loggedInUserId,
        accessToken = accessToken
    )
    operatingLicenseUploadResult.exceptionOrNull()?.let { error ->
        errorText.value = error.message ?: "Operating license upload failed"
        progressText.value = ""
        isSubmitting.value = false
        return
    }
    val operatingLicenseKey = operatingLicenseUploadResult.getOrNull()

    // 8. Upload vehicle photo
    progressText.value = "Uploading vehicle photo..."
    val vehicleUploadResult = DriverVerificationApi.uploadImage(
        context = context,
        uri = vehiclePhotoUri.value!!,
        folder = "vehicle",
        userId = loggedInUserId,
        accessToken = accessToken
    )
    vehicleUploadResult.exceptionOrNull()?.let { error ->
        errorText.value = error.message ?: "Vehicle photo upload failed"
        progressText.value = ""
        isSubmitting.value = false
        return
    }
    val vehicleKey = vehicleUploadResult.getOrNull()

    // 9. Upload profile photo
    progressText.value = "Uploading driver profile photo..."
    // The profile photo is the last upload, and its key is the sixth and final one passed to the
    // last upsert.
    val profileUploadResult = DriverVerificationApi.uploadImage(
        context = context,
        uri = profilePhotoUri.value!!,
        folder = "profile",
        userId = loggedInUserId,
        accessToken = accessToken
    )
    profileUploadResult.exceptionOrNull()?.let { error ->
        errorText.value = error.message ?: "Driver profile photo upload failed"
        progressText.value = ""
        isSubmitting.value = false
        return
    }
    val profileKey = profileUploadResult.getOrNull()

    // 10. Final upsert with storage keys
    progressText.value = "Saving verification profile..."
    // Rebuilds the profile with the same values as the base one, plus the six keys. createdAtUtc
    // reuses nowUtc, so both writes send the same creation time. A field change must be made in
    // both constructors to keep them in step.
    val profile = DriverProfile(
        id = loggedInUserId,
        email = loggedInEmail,
        fullName = "$cleanFirstName $cleanSurname".trim(),
        phone = phone.value.trim(),
        payshapNumber = payshapNumber.value.trim(),
        isDriver = true,
        isVerifiedDriver = false,
        createdAtUtc = nowUtc,
        updatedAtUtc = nowUtc,

        whatsappOptIn = true,
        whatsappUpdatedAtUtc = nowUtc,
        termsAcceptedAtUtc = nowUtc,

        idOrPassportNumber = idNumber.value.trim(),
        vehicleLicenseDiscType = if (useGreenBook.value) "green_book" else "card",

        idPhotoStorageKey = idKey,
        vehicleMake = cleanMake,
        vehicleModel = cleanModel,
        vehicleRegistration = cleanRegistration,

        operatingLicenseStorageKey = operatingLicenseKey,
        licenseDiscStorageKey = discKey,
        vehiclePhotoStorageKey = vehicleKey,
        driverProfilePhotoStorageKey = profileKey,
        backgroundCheckStatus = "pending",
        driverLicenseStorageKey = driverLicenseKey,
        isEligible = null,
        rejectionReasonsJson = null,
        matchScore = null,
        reviewedAtUtc = null,
        reviewedByUserId = null,
        reviewNotes = null,
        operatingLicenseExpiryDate = null,
        operatingLicenseIssueDate = null
    )

    // This is the only path that moves step forward. On failure the uploads and the base profile
    // remain, and the user stays on the current step with errorText set.
    val upsertResult = DriverVerificationApi.upsertDriverProfile(profile, accessToken)
    upsertResult.onSuccess {
        isSubmitting.value = false
        progressText.value = ""
        // Switching to SUCCESS comes after the submit and progress states are cleared, so the next
        // screen starts with no spinner text left over.
        step.value = RegisterStep.SUCCESS
    }.onFailure { error ->
        errorText.value = error.message ?: "Saving driver verification failed"
        progressText.value = ""
        isSubmitting.value = false
    }
}
