/*
 * Shows and edits the driver's profile page as one composable that keeps its state in remembered
 * MutableState holders. On first composition a LaunchedEffect reads and clears a one-shot focus
 * hint and loads the session. It then fetches the profile, the emergency contact and whether a
 * cancel PIN exists, and writes each result into that state; a failed fetch leaves the earlier
 * value in place. The profile is also cached as JSON in SharedPreferences, so the next visit can
 * show it before the network answers. The contact and PIN sections each switch between a read-only
 * view and an edit form, and their saves run in the composition's coroutine scope and report
 * through a status message.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.dialatripdriver.DriverVerificationApi
import com.example.dialatripdriver.EmergencyContactApi
import com.example.dialatripdriver.SafetyApi
import com.example.dialatripdriver.SessionManager
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * SharedPreferences file that holds the last fetched profile under the key "profile_json"; the
 * screen reads it before the backend answers.
 */
private const val PROFILE_CACHE_PREFS = "dialatrip_profile_cache"

/**
 * My Profile: the driver's details (the cached copy first, then the backend's), the emergency
 * contact and the emergency cancel PIN. A focus hint left in "dialatrip_profile_focus" opens the
 * named field for editing and scrolls to it.
 */
@Composable
fun ProfileScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // Remembered so the preferences lookup happens once per composition, not on every
    // recomposition.
    val cachePrefs = remember { context.getSharedPreferences(PROFILE_CACHE_PREFS, Context.MODE_PRIVATE) }
    // Starts from the cached JSON. A missing entry, or one that no longer decodes as
    // CachedProfileDisplay, gives null, which shows "Loading profile..." until a fetch succeeds.
    val profile = remember {
        mutableStateOf(
            cachePrefs.getString("profile_json", null)
                ?.let { runCatching { Json.decodeFromString(CachedProfileDisplay.serializer(), it) }.getOrNull() }
        )
    }
    // Holds the consumed focus hint, which decides whether an edit form opens and whether the page
    // scrolls to the bottom after loading.
    val emergencyProfileFocusTarget = remember { mutableStateOf("") }
    // savedEmergencyContactPhone is what the backend holds and emergencyContactPhone is the
    // editable draft, so the draft can be reset from the saved value.
    val savedEmergencyContactPhone = remember { mutableStateOf("") }
    val emergencyContactPhone = remember { mutableStateOf("") }
    val isEditingEmergencyContact = remember { mutableStateOf(false) }
    val isSavingEmergencyContact = remember { mutableStateOf(false) }
    val showConfirmEmergencyContactDialog = remember { mutableStateOf(false) }
    val emergencyStatusMessage = remember { mutableStateOf("") }
    // Stays false until the backend reports a PIN; it decides whether the Current PIN field is
    // shown and whether its value is sent.
    val hasCancelPin = remember { mutableStateOf(false) }
    val isEditingEmergencyPin = remember { mutableStateOf(false) }
    val currentEmergencyCancelPin = remember { mutableStateOf("") }
    val emergencyCancelPin = remember { mutableStateOf("") }
    val confirmEmergencyCancelPin = remember { mutableStateOf("") }
    val safetyPinStatusMessage = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled if the
    // screen leaves.
    LaunchedEffect(Unit) {
        val focusPrefs = context.getSharedPreferences("dialatrip_profile_focus", Context.MODE_PRIVATE)
        emergencyProfileFocusTarget.value = focusPrefs.getString("focus_target", "").orEmpty()
        // The hint is removed as soon as it is read, so it opens an edit form for this visit only,
        // and a later visit opens read-only.
        focusPrefs.edit().remove("focus_target").apply()
        when (emergencyProfileFocusTarget.value) {
            "emergency_contact" -> isEditingEmergencyContact.value = true
            "emergency_pin" -> isEditingEmergencyPin.value = true
        }
        // Loaded before the profile call so that the email and access token passed to it come from
        // the stored session.
        SessionManager.loadSession(context)
        DriverVerificationApi.getDriverProfile(SessionManager.userEmail, SessionManager.accessToken).getOrNull()?.let {
            // The ID number keeps only its last four characters and pads the rest with '*' to the
            // original length. For example, a 9-character number ending in 5678 becomes
            // "*****5678"; a number of four or fewer characters is shown unchanged.
            val display = CachedProfileDisplay(
                fullName = it.fullName,
                email = it.email,
                phone = it.phone,
                maskedIdNumber = it.idOrPassportNumber.takeLast(4).padStart(it.idOrPassportNumber.length, '*'),
                verificationStatus = it.backgroundCheckStatus,
                vehicleMake = it.vehicleMake,
                vehicleModel = it.vehicleModel,
                vehicleRegistration = it.vehicleRegistration,
                profilePhotoUrl = DriverVerificationApi.toPublicUrl(it.driverProfilePhotoStorageKey)
            )
            profile.value = display
            // Caches the same object that is displayed, so the next visit starts from the latest
            // successful fetch; a failed fetch leaves the old cache untouched.
            cachePrefs.edit().putString("profile_json", Json.encodeToString(CachedProfileDisplay.serializer(), display)).apply()
        }
        EmergencyContactApi.getEmergencyContact().getOrNull()?.let {
            savedEmergencyContactPhone.value = it
            // Fills the draft only when it is blank, so text the user typed while the fetch was
            // running is not overwritten.
            if (emergencyContactPhone.value.isBlank()) emergencyContactPhone.value = it
        }
        // Treats a failed call or a missing status as no PIN, because anything other than a true
        // hasCancelPin yields false.
        hasCancelPin.value = SafetyApi.getEmergencySafetyPinStatus("driver").getOrNull()?.hasCancelPin == true
        // Runs after all fetches so that maxValue reflects the loaded content; both editable
        // sections sit at the bottom of the column.
        if (emergencyProfileFocusTarget.value.isNotBlank()) scroll.animateScrollTo(scroll.maxValue)
    }

    // The column scrolls with the same state the LaunchedEffect animates.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070B12))
            .verticalScroll(scroll)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        TextButton(onClick = { navController.popBackStack() }) { Text("Back") }
        Text("My Profile", color = DriverWhite, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
        // Each field shows "-" when it is null or blank. Vehicle joins make and model with a space
        // and skips nulls, so a missing make shows just the model, and if both are missing it
        // shows "-".
        profile.value?.let {
            listOf(
                "Name" to it.fullName, "Email" to it.email, "Phone" to it.phone, "ID Number" to it.maskedIdNumber,
                "Verification" to it.verificationStatus, "Vehicle" to listOfNotNull(it.vehicleMake, it.vehicleModel).joinToString(" "),
                "Registration" to it.vehicleRegistration
            ).forEach { (label, value) -> Text("$label: ${value.orEmpty().ifBlank { "-" }}", color = DriverWhite, fontSize = 14.sp) }
        } ?: Text("Loading profile...", color = DriverMuted)

        Text("Emergency Contact", color = DriverWhite, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        // The edit form and the read-only view are exclusive; the focus hint, the Edit button
        // handler or a successful save changes isEditingEmergencyContact.
        if (isEditingEmergencyContact.value) {
            OutlinedTextField(
                value = emergencyContactPhone.value,
                onValueChange = EmergencyContactPhoneFilter(emergencyContactPhone),
                label = { Text("Emergency contact number") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = EmergencyContactSaveClick(isSavingEmergencyContact, emergencyContactPhone, emergencyStatusMessage, showConfirmEmergencyContactDialog)
                ) { EmergencyContactSaveButtonLabel(isSavingEmergencyContact)(this) }
                TextButton(
                    onClick = EmergencyContactCancelEdit(savedEmergencyContactPhone, emergencyContactPhone, isEditingEmergencyContact, emergencyStatusMessage)
                ) { Text("Cancel") }
            }
        } else {
            Text(savedEmergencyContactPhone.value.ifBlank { "No emergency contact set" }, color = DriverMuted)
            Button(
                onClick = EmergencyContactEditStart(
                    emergencyProfileFocusTarget, savedEmergencyContactPhone, emergencyContactPhone, isEditingEmergencyContact, emergencyStatusMessage
                )
            ) { Text("Edit Emergency Contact") }
        }
        // Save results and the handlers above share one message line, so each new message replaces
        // the previous one.
        if (emergencyStatusMessage.value.isNotBlank()) Text(emergencyStatusMessage.value, color = Color(0xFFFFB4AB), fontSize = 12.sp)

        Text("Emergency Cancel PIN", color = DriverWhite, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        if (isEditingEmergencyPin.value) {
            // The Current PIN field appears only when a PIN already exists, and its value is sent
            // only in that case.
            if (hasCancelPin.value) {
                OutlinedTextField(
                    value = currentEmergencyCancelPin.value,
                    onValueChange = CancelPinDigitsFilter(currentEmergencyCancelPin, safetyPinStatusMessage),
                    label = { Text("Current PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
            }
            OutlinedTextField(
                value = emergencyCancelPin.value,
                onValueChange = EmergencyCancelPinDigitsFilter(emergencyCancelPin, safetyPinStatusMessage),
                label = { Text("New PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            OutlinedTextField(
                value = confirmEmergencyCancelPin.value,
                onValueChange = ConfirmCancelPinDigitsFilter(confirmEmergencyCancelPin, safetyPinStatusMessage),
                label = { Text("Confirm new PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The checks run in order: length first, then match. So "123" reports the length
                // rule even when confirmed, and "1234" against "1243" reports a mismatch; only a
                // passing pair reaches the backend.
                Button(onClick = {
                    when {
                        emergencyCancelPin.value.length !in 4..6 -> safetyPinStatusMessage.value = "PIN must be 4 to 6 digits"
                        emergencyCancelPin.value != confirmEmergencyCancelPin.value -> safetyPinStatusMessage.value = "PINs do not match"
                        else -> scope.launch {
                            SafetyApi.saveEmergencySafetyPin(
                                "driver",
                                emergencyCancelPin.value,
                                currentEmergencyCancelPin.value.takeIf { hasCancelPin.value }
                            ).onSuccess {
                                // On success the PIN is marked as set, so the read-only view shows
                                // "PIN set" and the button reads "Change PIN".
                                hasCancelPin.value = true
                                isEditingEmergencyPin.value = false
                                safetyPinStatusMessage.value = "Emergency Cancel PIN saved"
                            }.onFailure { safetyPinStatusMessage.value = it.message ?: "Could not save PIN" }
                        }
                    }
                }) { Text("Save PIN") }
                TextButton(
                    onClick = EmergencyPinEditCancel(currentEmergencyCancelPin, emergencyCancelPin, confirmEmergencyCancelPin, safetyPinStatusMessage, isEditingEmergencyPin)
                ) { Text("Cancel") }
            }
        } else {
            // Only whether a PIN exists is shown, never its digits.
            Text(if (hasCancelPin.value) "PIN set" else "No PIN set", color = DriverMuted)
            Button(
                onClick = EmergencyPinEditStart(
                    emergencyProfileFocusTarget, currentEmergencyCancelPin, emergencyCancelPin, confirmEmergencyCancelPin,
                    safetyPinStatusMessage, isEditingEmergencyPin
                )
            ) { Text(if (hasCancelPin.value) "Change PIN" else "Set PIN") }
        }
        // Follows the same shared-message rule as the contact section, with its own message
        // holder.
        if (safetyPinStatusMessage.value.isNotBlank()) Text(safetyPinStatusMessage.value, color = Color(0xFFFFB4AB), fontSize = 12.sp)
    }

    // Placed outside the Column so it overlays the whole page while
    // showConfirmEmergencyContactDialog is true; confirming, cancelling or dismissing closes it.
    if (showConfirmEmergencyContactDialog.value) {
        AlertDialog(
            onDismissRequest = { showConfirmEmergencyContactDialog.value = false },
            title = { Text("Save emergency contact?") },
            text = { Text("Emergency alerts will go to ${emergencyContactPhone.value.trim()}.") },
            confirmButton = {
                Button(onClick = {
                    showConfirmEmergencyContactDialog.value = false
                    isSavingEmergencyContact.value = true
                    scope.launch {
                        // The trimmed number is both sent and stored as the saved value, matching
                        // what the dialog text showed.
                        val phone = emergencyContactPhone.value.trim()
                        EmergencyContactApi.saveEmergencyContact(phone).onSuccess {
                            savedEmergencyContactPhone.value = phone
                            isEditingEmergencyContact.value = false
                            emergencyStatusMessage.value = "Emergency contact saved"
                        }.onFailure { emergencyStatusMessage.value = it.message ?: "Could not save emergency contact" }
                        // Cleared after success and failure alike, so the Save button leaves its
                        // saving state once the request finishes.
                        isSavingEmergencyContact.value = false
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showConfirmEmergencyContactDialog.value = false }) { Text("Cancel") } }
        )
    }
}
