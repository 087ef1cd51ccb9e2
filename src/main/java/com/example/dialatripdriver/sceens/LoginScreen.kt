/*
 * Shows the driver sign-in form: email, a password field with a visibility toggle, an error line,
 * the sign-in button and a link to the welcome screen. Form state lives in remembered Compose
 * state, and the sign-in call runs in the composition's coroutine scope. A successful response
 * that has a user id and both tokens is saved as the session and leads to "home" with login popped
 * off the back stack. A response missing any of them shows "Driver session incomplete", and a
 * failure shows its message. isSigningIn blocks repeat taps and swaps the label for a spinner
 * until the call returns.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.dialatripdriver.AuthApi
import com.example.dialatripdriver.SessionManager
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Signs a driver in with e-mail and password, saves the session as registration does, and opens
 * "home". New drivers go to the welcome screen and on to "register".
 */
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Kept as a state object, not a delegated var, because the holder itself is handed to the
    // toggle and icon helpers.
    val showPassword = remember { mutableStateOf(false) }
    var isSigningIn by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Driver Sign In", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = TogglePasswordVisibility(showPassword)) {
                    // PasswordVisibilityIcon returns a composable lambda, which is invoked right
                    // here to draw the icon.
                    PasswordVisibilityIcon(showPassword)()
                }
            },
            singleLine = true
        )
        if (errorText.isNotBlank()) {
            Text(errorText, color = MaterialTheme.colorScheme.error)
        }
        Button(
            onClick = {
                if (isSigningIn) return@Button
                val safeEmail = email.trim().lowercase(Locale.ROOT)
                if (safeEmail.isBlank() || password.isBlank()) {
                    // Either field blank (the email after trimming) stops here with no request
                    // sent.
                    errorText = "Enter your email and password"
                    return@Button
                }
                errorText = ""
                isSigningIn = true
                scope.launch {
                    // Suspends until the auth call finishes; the result is either a response body
                    // or an exception.
                    val result = AuthApi.login(email = safeEmail, password = password)
                    result.getOrNull()?.let { body ->
                        val userId = body.user?.id.orEmpty()
                        val accessToken = body.accessToken.orEmpty()
                        val refreshToken = body.refreshToken.orEmpty()
                        // If any of the three values is missing, nothing is saved and the driver
                        // stays on this screen.
                        if (userId.isBlank() || accessToken.isBlank() || refreshToken.isBlank()) {
                            errorText = "Driver session incomplete"
                        } else {
                            // The session's email is the server's trimmed email when present,
                            // otherwise the email the driver typed.
                            SessionManager.saveLoginSession(
                                context = context,
                                accessToken = accessToken,
                                refreshToken = refreshToken,
                                userId = userId,
                                email = body.user?.email?.trim().takeIf { !it.isNullOrBlank() } ?: safeEmail
                            )
                            // Navigates home and pops the back stack up to the login route, so
                            // Back does not return to this form.
                            navController.navigate("home") { popUpTo("login", PopUpToInclusive) }
                        }
                    }
                    // A failure shows its exception message, or "Login failed" when the message is
                    // null.
                    result.exceptionOrNull()?.let { errorText = it.message ?: "Login failed" }
                    // Runs after both outcomes, so the button unlocks after an error or an
                    // incomplete session.
                    isSigningIn = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSigningIn
        ) {
            // The spinner replaces the label for the whole time the request runs.
            if (isSigningIn) CircularProgressIndicator(strokeWidth = 2.dp) else Text("Sign In")
        }
        // New drivers go to the "welcome" route; this form's state is left as is.
        TextButton(onClick = { navController.navigate("welcome") }, modifier = Modifier.fillMaxWidth()) {
            Text("New driver? Create an account")
        }
    }
}
