/*
 * Runs driver sign-up as a multi-step flow inside one composable, switching on a RegisterStep
 * value held in state. The ACCOUNT and VEHICLE forms validate and normalize their text fields
 * before advancing. Six camera steps follow, each storing a photo Uri and moving to the next.
 * REVIEW shows a summary and hands the collected data to registerDriver on a coroutine. All form
 * values live in remembered state at the top of RegisterScreen, so they survive step changes; the
 * step, error, progress and submitting states are kept as state objects so registerDriver can
 * write to them directly.
 */
package com.example.dialatripdriver.sceens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Trims the text, splits on runs of whitespace, drops empty pieces and joins them with single
 * spaces, title-casing only the first character of each word; the rest of each word is left as
 * typed. Example: "  mary   ann " becomes "Mary Ann", and "mcDONALD" becomes "McDONALD". Blank
 * input yields "", so the isBlank checks in the step validations still catch whitespace-only
 * names.
 */
private fun capitalizeWords(value: String): String {
    return value
        .trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .joinToString(" ") { part ->
            part.replaceFirstChar { ch ->
                if (ch.isLowerCase()) ch.titlecase(Locale.getDefault()) else ch.toString()
            }
        }
}

// Keeps the first six and last two digits visible and masks the rest.
private fun maskIdNumber(id: String?): String {
    // Only digits count, so spaces or dashes in the input do not affect the length test or the
    // output.
    val clean = id.orEmpty().filter { it.isDigit() }
    // Inputs with fewer than eight digits, including null and empty, show "-" rather than a partly
    // masked value.
    if (clean.length < 8) return "-"
    val first = clean.take(6)
    val last = clean.takeLast(2)
    // For the 13 digits the ID field allows, 13 - 8 gives five stars, so "1234567890123" shows as
    // "123456*****23". Exactly eight digits gives no stars, and coerceAtLeast keeps the count from
    // going negative.
    val hidden = "*".repeat((clean.length - 8).coerceAtLeast(0))
    return "$first$hidden$last"
}

/**
 * Holds every piece of sign-up data in remembered state and renders the screen for the current
 * step. The steps move forward only through their own validation or capture callbacks.
 */
@Composable
fun RegisterScreen(navController: NavController) {
    // The context is only passed on to registerDriver.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The focus manager drives the IME Next and Done actions, moving down to the next field or
    // closing the keyboard.
    val focus = LocalFocusManager.current
    // One scroll state is shared by the ACCOUNT, VEHICLE and REVIEW columns, so the scroll
    // position carries over between those steps.
    val scroll = rememberScrollState()
    // The MutableState object is kept as well as the delegated var so that the same state can be
    // passed to registerDriver, letting it change the step.
    val stepState = remember { mutableStateOf(RegisterStep.ACCOUNT) }
    var step by stepState
    // These fields are remembered in RegisterScreen itself, not inside a step branch, so values
    // typed earlier are still there after moving forward or back between steps.
    var firstName by remember { mutableStateOf("") }
    var surname by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var payshapNumber by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var idNumber by remember { mutableStateOf("") }
    var vehicleMake by remember { mutableStateOf("") }
    var vehicleModel by remember { mutableStateOf("") }
    var vehicleRegistration by remember { mutableStateOf("") }
    var termsAccepted by remember { mutableStateOf(false) }
    var privacyAccepted by remember { mutableStateOf(false) }
    var useGreenBook by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    // Each photo Uri stays null until its camera step reports a capture. REVIEW checks these for
    // null before it submits.
    var idPhotoUri by remember { mutableStateOf<Uri?>(null) }
    var driverLicensePhotoUri by remember { mutableStateOf<Uri?>(null) }
    var discPhotoUri by remember { mutableStateOf<Uri?>(null) }
    var operatingLicenseUri by remember { mutableStateOf<Uri?>(null) }
    var vehiclePhotoUri by remember { mutableStateOf<Uri?>(null) }
    var profilePhotoUri by remember { mutableStateOf<Uri?>(null) }
    // As with stepState, the submitting, error and progress states are kept as objects so
    // registerDriver can update what this screen shows.
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    // errorText is shared by every step. A successful Continue sets it to "", so an old message
    // does not carry over to the next step.
    val errorTextState = remember { mutableStateOf("") }
    var errorText by errorTextState
    val progressTextState = remember { mutableStateOf("") }
    var progressText by progressTextState

    // Exactly one branch is composed for each step value. Changing step replaces the whole screen
    // content, but the remembered fields above keep their values.
    when (step) {
        RegisterStep.ACCOUNT -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Create Driver Account", style = MaterialTheme.typography.headlineMedium)
                OutlinedTextField(
                    value = firstName,
                    onValueChange = { firstName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("First Name") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                    singleLine = true
                )
                OutlinedTextField(
                    value = surname,
                    onValueChange = { surname = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Surname") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                    singleLine = true
                )
                // Trimming on every keystroke means leading or trailing spaces can never be
                // entered.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                    singleLine = true
                )
                // Only digits and '+' are kept, anywhere in the string, with no length cap.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.filter { ch -> ch.isDigit() || ch == '+' } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone Number") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                    singleLine = true
                )
                // The same filter as phone, with the result also capped at 20 characters.
                OutlinedTextField(
                    value = payshapNumber,
                    onValueChange = { payshapNumber = it.filter { ch -> ch.isDigit() || ch == '+' }.take(20) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PayShap Number") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                    singleLine = true
                )
                // Non-digits are dropped and the value is cut at 13 digits, so a longer pasted
                // number is truncated rather than rejected.
                OutlinedTextField(
                    value = idNumber,
                    onValueChange = { idNumber = it.filter { ch -> ch.isDigit() }.take(13) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ID Number") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                    singleLine = true
                )
                // The password is stored exactly as typed, with no trimming or case change. The
                // length check on Continue counts every character, including spaces.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { showPassword = !showPassword }) {
                            Icon(
                                imageVector = if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = if (showPassword) "Hide password" else "Show password"
                            )
                        }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                    singleLine = true
                )
                // Both checkboxes must be ticked for Continue to pass. Their state is not reset
                // when moving between steps.
                RowWithCheckbox(
                    checked = termsAccepted,
                    onCheckedChange = { termsAccepted = it },
                    text = "I accept the Terms & Conditions"
                )
                RowWithCheckbox(
                    checked = privacyAccepted,
                    onCheckedChange = { privacyAccepted = it },
                    text = "I accept the Privacy Policy"
                )
                if (errorText.isNotBlank()) {
                    Text(errorText, color = MaterialTheme.colorScheme.error)
                }
                // Values are normalized first and then checked in a fixed order. The first failing
                // rule becomes errorText, so only one message shows at a time.
                Button(
                    onClick = {
                        val normalizedFirstName = capitalizeWords(firstName)
                        val normalizedSurname = capitalizeWords(surname)
                        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
                        val normalizedPhone = phone.trim()
                        val normalizedPayshapNumber = payshapNumber.trim()
                        val normalizedIdNumber = idNumber.trim()
                        errorText = when {
                            // Because capitalizeWords collapses whitespace-only input to "", a
                            // name of only spaces fails here.
                            normalizedFirstName.isBlank() -> "Enter first name"
                            normalizedSurname.isBlank() -> "Enter surname"
                            normalizedEmail.isBlank() -> "Enter email"
                            normalizedPhone.isBlank() -> "Enter phone number"
                            normalizedPayshapNumber.isBlank() -> "Enter PayShap number"
                            normalizedIdNumber.isBlank() -> "Enter ID number"
                            // The field already caps input at 13 digits, so this rule only catches
                            // IDs that are too short. For example, 12 digits gives this message.
                            normalizedIdNumber.length != 13 -> "ID number must be 13 digits"
                            password.length < 6 -> "Password must be at least 6 characters"
                            !termsAccepted -> "Accept the Terms & Conditions"
                            !privacyAccepted -> "Accept the Privacy Policy"
                            else -> ""
                        }
                        if (errorText.isBlank()) {
                            // The normalized values are written back only when every rule passes.
                            // The fields then show the cleaned text if the user comes back to this
                            // step.
                            firstName = normalizedFirstName
                            surname = normalizedSurname
                            email = normalizedEmail
                            phone = normalizedPhone
                            payshapNumber = normalizedPayshapNumber
                            idNumber = normalizedIdNumber
                            step = RegisterStep.VEHICLE
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Continue")
                }
                // Navigates to "login" without popping this screen, unlike the SUCCESS step.
                TextButton(
                    onClick = { navController.navigate("login") },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Back to Login")
                }
            }
        }

        // The second form step collects vehicle details and the ID document type. Its Continue
        // follows the same validate-then-write-back pattern as ACCOUNT.
        RegisterStep.VEHICLE -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Vehicle Information", style = MaterialTheme.typography.headlineMedium)
                OutlinedTextField(
                    value = vehicleMake,
                    onValueChange = { vehicleMake = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Vehicle Make") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                    singleLine = true
                )
                OutlinedTextField(
                    value = vehicleModel,
                    onValueChange = { vehicleModel = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Vehicle Model") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                    singleLine = true
                )
                // Registration text is uppercased with the default locale on every change, on top
                // of the keyboard's Characters capitalization hint.
                OutlinedTextField(
                    value = vehicleRegistration,
                    onValueChange = { vehicleRegistration = it.uppercase(Locale.getDefault()) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Registration Number") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
                    singleLine = true
                )
                // This flag decides the guide, title and instruction of the ID_CAPTURE step and
                // the ID type shown on REVIEW. It is also passed to registerDriver.
                RowWithCheckbox(
                    checked = useGreenBook,
                    onCheckedChange = { useGreenBook = it },
                    text = "Use Green ID Book instead of ID Card"
                )
                if (errorText.isNotBlank()) {
                    Text(errorText, color = MaterialTheme.colorScheme.error)
                }
                // Only blank checks apply here; the make, model and registration are not checked
                // for format. Example: "  toyota  corolla " as model becomes "Toyota Corolla".
                Button(
                    onClick = {
                        val normalizedMake = capitalizeWords(vehicleMake)
                        val normalizedModel = capitalizeWords(vehicleModel)
                        val normalizedRegistration = vehicleRegistration.uppercase(Locale.getDefault())
                        errorText = when {
                            normalizedMake.isBlank() -> "Enter vehicle make"
                            normalizedModel.isBlank() -> "Enter vehicle model"
                            normalizedRegistration.isBlank() -> "Enter registration number"
                            else -> ""
                        }
                        if (errorText.isBlank()) {
                            vehicleMake = normalizedMake
                            vehicleModel = normalizedModel
                            vehicleRegistration = normalizedRegistration
                            step = RegisterStep.ID_CAPTURE
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Continue to Camera ID Capture")
                }
                // Going back only changes the step, so the vehicle fields keep what was typed.
                TextButton(
                    onClick = { step = RegisterStep.ACCOUNT },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Back")
                }
            }
        }

        // The six capture steps form a fixed chain. Each onCaptured stores its Uri and moves to
        // the next step, and each onBack returns to the step before it. A Uri captured earlier is
        // kept when going back and is only replaced by a new capture.
        RegisterStep.ID_CAPTURE -> {
            CameraCaptureScreen(
                guideType = if (useGreenBook) CaptureGuideType.GREEN_BOOK else CaptureGuideType.ID_CARD,
                title = if (useGreenBook) "Capture Green ID Book" else "Capture SA ID Card",
                instruction = if (useGreenBook) {
                    "Align the ID page inside the frame. Ensure the full page is clear and readable."
                } else {
                    "Align the ID card inside the frame. Make sure all text is clear and there is no glare."
                },
                onBack = { step = RegisterStep.VEHICLE },
                onCaptured = {
                    idPhotoUri = it
                    step = RegisterStep.DRIVER_LICENSE_CAPTURE
                }
            )
        }

        // Stores the license photo, then moves to the license disc.
        RegisterStep.DRIVER_LICENSE_CAPTURE -> {
            CameraCaptureScreen(
                guideType = CaptureGuideType.DRIVER_LICENSE,
                title = "Capture Driver's License",
                instruction = "Align the driver's license card inside the frame. Make sure the ID number and license details are clear and readable.",
                onBack = { step = RegisterStep.ID_CAPTURE },
                onCaptured = {
                    driverLicensePhotoUri = it
                    step = RegisterStep.DISC_CAPTURE
                }
            )
        }

        // The disc capture uses the round guide, as its instruction text says.
        RegisterStep.DISC_CAPTURE -> {
            CameraCaptureScreen(
                guideType = CaptureGuideType.LICENSE_DISC,
                title = "Capture License Disc",
                instruction = "Fit the license disc inside the round guide. Keep the photo straight and clear.",
                onBack = { step = RegisterStep.DRIVER_LICENSE_CAPTURE },
                onCaptured = {
                    discPhotoUri = it
                    step = RegisterStep.OPERATING_LICENSE_CAPTURE
                }
            )
        }

        // Uses the DRIVER_LICENSE guide type, the same guide as the driver's license step.
        RegisterStep.OPERATING_LICENSE_CAPTURE -> {
            CameraCaptureScreen(
                guideType = CaptureGuideType.DRIVER_LICENSE,
                title = "Capture Operating License",
                instruction = "Capture your operating license clearly. Make sure all text and details are readable.",
                onBack = { step = RegisterStep.DISC_CAPTURE },
                onCaptured = {
                    operatingLicenseUri = it
                    step = RegisterStep.VEHICLE_CAPTURE
                }
            )
        }

        // Stores the vehicle photo and moves to the profile photo, the last capture step.
        RegisterStep.VEHICLE_CAPTURE -> {
            CameraCaptureScreen(
                guideType = CaptureGuideType.VEHICLE_FRONT_LEFT,
                title = "Capture Vehicle Photo",
                instruction = "Take a photo from the front-left angle. Ensure the number plate is clearly visible.",
                onBack = { step = RegisterStep.OPERATING_LICENSE_CAPTURE },
                onCaptured = {
                    vehiclePhotoUri = it
                    step = RegisterStep.PROFILE_CAPTURE
                }
            )
        }

        // Finishing this capture is the only way the screen reaches REVIEW.
        RegisterStep.PROFILE_CAPTURE -> {
            CameraCaptureScreen(
                guideType = CaptureGuideType.DRIVER_PROFILE,
                title = "Capture Driver Profile Photo",
                instruction = "Center the driver clearly inside the frame and keep the image upright.",
                onBack = { step = RegisterStep.VEHICLE_CAPTURE },
                onCaptured = {
                    profilePhotoUri = it
                    step = RegisterStep.REVIEW
                }
            )
        }

        // The submitted names and vehicle values are derived again on each recomposition, so the
        // summary and the values sent to registerDriver always match. Repeated normalization
        // changes nothing: "Mary Ann" stays "Mary Ann" and an uppercased registration stays the
        // same.
        RegisterStep.REVIEW -> {
            val submittedFirstName = capitalizeWords(firstName)
            val submittedSurname = capitalizeWords(surname)
            val submittedMake = capitalizeWords(vehicleMake)
            val submittedModel = capitalizeWords(vehicleModel)
            val submittedRegistration = vehicleRegistration.uppercase(Locale.getDefault())
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Submit Verification", style = MaterialTheme.typography.headlineMedium)
                Text("Name: $submittedFirstName $submittedSurname")
                Text("Email: $email")
                Text("Phone: $phone")
                Text("PayShap: $payshapNumber")
                // Shows the ID masked, for example "123456*****23" for a 13-digit number. The
                // unmasked idNumber is what gets submitted.
                Text("ID Number: ${maskIdNumber(idNumber)}")
                // These strings are display only. registerDriver receives the useGreenBook
                // flag itself.
                Text("ID Type: ${if (useGreenBook) "green_book" else "card"}")
                Text("Vehicle: $submittedMake $submittedModel")
                Text("Registration: $submittedRegistration")
                // These lines only report whether each Uri is set. The Submit handler repeats the
                // same null checks before anything is sent.
                Text("ID Photo: ${if (idPhotoUri != null) "Captured" else "Missing"}")
                Text("Driver's License Photo: ${if (driverLicensePhotoUri != null) "Captured" else "Missing"}")
                Text("License Disc: ${if (discPhotoUri != null) "Captured" else "Missing"}")
                Text("Operating License: ${if (operatingLicenseUri != null) "Captured" else "Missing"}")
                Text("Vehicle Photo: ${if (vehiclePhotoUri != null) "Captured" else "Missing"}")
                Text("Profile Photo: ${if (profilePhotoUri != null) "Captured" else "Missing"}")
                // progressText comes from the shared state, so messages written by registerDriver
                // during submission show up here.
                if (progressText.isNotBlank()) {
                    Text(progressText, color = MaterialTheme.colorScheme.primary)
                }
                if (errorText.isNotBlank()) {
                    Text(errorText, color = MaterialTheme.colorScheme.error)
                }
                // Double taps are blocked twice. enabled turns the button off once isSubmitting
                // recomposes, and the early return covers a click delivered before that.
                // isSubmitting is set true before the launch, and only the isSubmitting state
                // handed to registerDriver clears it. Nothing else on this screen resets it.
                Button(
                    onClick = {
                        if (isSubmitting) return@Button
                        errorText = when {
                            // The checks follow the capture order, so the earliest missing photo
                            // is the one reported.
                            idPhotoUri == null -> "Capture the ID photo"
                            driverLicensePhotoUri == null -> "Capture the driver's license photo"
                            discPhotoUri == null -> "Capture the license disc photo"
                            operatingLicenseUri == null -> "Capture the operating license photo"
                            vehiclePhotoUri == null -> "Capture the vehicle photo"
                            profilePhotoUri == null -> "Capture the driver profile photo"
                            else -> ""
                        }
                        if (errorText.isNotBlank()) return@Button
                        isSubmitting = true
                        progressText = "Creating account..."
                        scope.launch {
                            // The launch runs in the scope from rememberCoroutineScope, which is
                            // cancelled when RegisterScreen leaves the composition. Email,
                            // password, phone and the other fields are wrapped in new
                            // mutableStateOf instances holding their current values, so writes to
                            // those do not reach this screen's fields. Only errorTextState,
                            // progressTextState, isSubmittingState and stepState are shared with
                            // the screen.
                            registerDriver(
                                context = context,
                                cleanFirstName = submittedFirstName,
                                cleanSurname = submittedSurname,
                                cleanMake = submittedMake,
                                cleanModel = submittedModel,
                                cleanRegistration = submittedRegistration,
                                email = mutableStateOf(email),
                                password = mutableStateOf(password),
                                errorText = errorTextState,
                                progressText = progressTextState,
                                isSubmitting = isSubmittingState,
                                phone = mutableStateOf(phone),
                                payshapNumber = mutableStateOf(payshapNumber),
                                idNumber = mutableStateOf(idNumber),
                                useGreenBook = mutableStateOf(useGreenBook),
                                idPhotoUri = mutableStateOf(idPhotoUri),
                                driverLicensePhotoUri = mutableStateOf(driverLicensePhotoUri),
                                discPhotoUri = mutableStateOf(discPhotoUri),
                                operatingLicenseUri = mutableStateOf(operatingLicenseUri),
                                vehiclePhotoUri = mutableStateOf(vehiclePhotoUri),
                                profilePhotoUri = mutableStateOf(profilePhotoUri),
                                step = stepState
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting
                ) {
                    // While submitting, the spinner replaces the button label.
                    if (isSubmitting) {
                        CircularProgressIndicator(strokeWidth = 2.dp)
                    } else {
                        Text("Submit for Verification")
                    }
                }
                // Disabled during submission, so the user cannot change step while
                // registerDriver is running.
                TextButton(
                    onClick = { step = RegisterStep.PROFILE_CAPTURE },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting
                ) {
                    Text("Back")
                }
            }
        }

        // No code on this screen sets SUCCESS. It is reached only if registerDriver writes it
        // through the stepState it receives.
        RegisterStep.SUCCESS -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Verification Submitted", style = MaterialTheme.typography.headlineMedium)
                Text("Your driver account has been created successfully.")
                Text("Your account is now pending verification before you can accept trips.")
                Button(
                    onClick = {
                        navController.navigate("login") {
                            // Removes back-stack entries up to and including the "register"
                            // destination, so pressing back from login does not return to the
                            // finished form.
                            popUpTo("register") { inclusive = true }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Back to Login")
                }
            }
        }
    }
}

/**
 * Lays out a checkbox with a label beside it. Only the checkbox toggles the value; the label text
 * has no click handler.
 */
@Composable
private fun RowWithCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    text: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
        // With Top alignment in the row, the 12dp top padding moves the label down to line up with
        // the checkbox rather than its top edge.
        Text(
            text = text,
            modifier = Modifier.padding(top = 12.dp)
        )
    }
}
