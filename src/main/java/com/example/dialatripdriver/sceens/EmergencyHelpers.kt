/*
 * Helpers for the emergency cancel flow and for reading profile fields. `openReasonPopup` checks
 * the PIN length, resets the reason fields and shows the reason popup. `submitReason` then
 * requires a description for "Other", closes the popup and passes the PIN, reason and trimmed
 * description to the caller. The small setters write the state holders the screen observes.
 * `readDriverProfileStringField` serialises the profile to JSON and looks each requested key up by
 * column name or as given.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.dialatripdriver.DriverProfile
import com.example.dialatripdriver.SupabaseRest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A profile field by name; each key may be given camel case ("fullName") or as its column
 * ("full_name"). The first non-blank value wins.
 */
internal fun readDriverProfileStringField(profile: DriverProfile?, vararg keys: String): String? {
    // The profile is serialised to a JSON object on every call; a null profile returns null at
    // once.
    val row = SupabaseRest.json.encodeToJsonElement(DriverProfile.serializer(), profile ?: return null) as JsonObject
    // Keys are tried in order, and for each the derived column is tried before the key itself:
    // "fullName" becomes "full_name". JSON null, objects, arrays and blank strings are skipped,
    // and if nothing matches the result is null.
    return keys.firstNotNullOfOrNull { key ->
        val column = key.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
        ((row[column] ?: row[key]) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }
}

/** Opens WhatsApp to [phoneNumber] with [message] ready to send. */
internal fun openWhatsAppEmergencyMessage(context: Context, phoneNumber: String, message: String) {
    // Digits only, as in openWhatsApp, so the wa.me path holds a bare number.
    val number = phoneNumber.filter { it.isDigit() }
    // The message is URL-encoded so spaces and line breaks survive in the text parameter.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number?text=${Uri.encode(message)}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * These one-line setters and the getter just write or read the given state holder; the flow below
 * uses them for each field it changes.
 */
internal fun setPin(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setValidationError(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setSelectedReason(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setOtherDescription(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun getOtherDescription(state: MutableState<String>): String = state.value

internal fun setShowReasonPopup(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The cancel PIN must be entered (4 to 6 digits) before a reason is asked for. */
internal fun openReasonPopup(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    pinState: MutableState<String>,
    validationErrorState: MutableState<String>,
    selectedReasonState: MutableState<String>,
    otherDescriptionState: MutableState<String>,
    showReasonPopupState: MutableState<Boolean>
) {
    keyboardController?.hide()
    focusManager.clearFocus()
    // Only the length is checked here: 3 or 7 characters fail, any 4 to 6 pass, and the popup
    // stays closed with the error shown.
    if (pinState.value.length !in 4..6) {
        setValidationError(validationErrorState, "Enter your 4 to 6 digit Emergency Cancel PIN")
        return
    }
    // The old error, reason and description are cleared before showing, so the popup always opens
    // empty.
    setValidationError(validationErrorState, "")
    setSelectedReason(selectedReasonState, "")
    setOtherDescription(otherDescriptionState, "")
    setShowReasonPopup(showReasonPopupState, true)
}

/** Hands the PIN, the reason and, for "Other", its description to [onSubmit]. */
internal fun submitReason(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onSubmit: (String, String, String?) -> Unit,
    pinState: MutableState<String>,
    validationErrorState: MutableState<String>,
    showReasonPopupState: MutableState<Boolean>,
    finalReason: String,
    otherDescription: String? = null
) {
    keyboardController?.hide()
    focusManager.clearFocus()
    // Only "Other" needs a description; null or whitespace shows the error and leaves the popup
    // open.
    if (finalReason == "Other" && otherDescription.isNullOrBlank()) {
        setValidationError(validationErrorState, "Describe the reason")
        return
    }
    // The popup closes before onSubmit runs. The description is trimmed and stays null when not
    // given.
    setShowReasonPopup(showReasonPopupState, false)
    onSubmit(pinState.value, finalReason, otherDescription?.trim())
}
