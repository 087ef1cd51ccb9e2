/*
 * Renders a scrollable onboarding screen for drivers that explains verification, the per-trip
 * license fee, payment cycles and conduct rules, then asks them to accept the terms. A single
 * remembered boolean feeds both the checkbox and the enabled flag of the Continue button, so
 * navigation to the "register" route can only start once the box is ticked. Back pops the
 * navigation stack and returns to whichever destination opened this screen.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@Composable
fun DriverWelcomeScreen(
    navController: NavController

) {

    // Starts false each time the screen enters composition; plain remember does not keep the tick
    // across a configuration change, so the driver must accept again afterwards.
    var driverTermsAccepted by remember { mutableStateOf(false) }

    // Modifier order matters here: background comes before verticalScroll so the dark colour fills
    // the whole viewport, and padding comes after it so the 20dp inset scrolls with the content.
    // spacedBy(14.dp) puts an even gap between every child, dividers included.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF10141C))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            text = "Welcome to Dial-A-Trip",
            style = MaterialTheme.typography.headlineMedium,
            color = Color.White
        )
        Text(
            text = "Dial-A-Trip connects passengers with reliable drivers quickly and safely.",
            color = Color.LightGray
        )

        Divider()

        Text("Driver Verification", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text(
            "To become a driver, you must:\n" +
                    "• Register your details\n" +
                    "• Upload ID and vehicle documents\n" +
                    "• Wait for admin approval",
            color = Color.LightGray
        )

        Divider()

        Text("License Fee System", color = Color.White, style = MaterialTheme.typography.titleMedium)
        // The fee, the cycle options and the payment steps are display text only; nothing in this
        // screen counts trips or computes an amount.
        Text(
            "Drivers pay a small license fee per trip:\n\n" +
                    "• R5.00 per completed trip\n" +
                    "• Tracked automatically in the app\n\n" +
                    "Payment cycles:\n" +
                    "• First payment: Weekly ONLY\n" +
                    "• After that: Weekly / Fortnightly / Monthly",
            color = Color.LightGray
        )
        Divider()

        Text("Payments", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text(
            "Your trips are automatically counted.\n\n" +
                    "At the end of your cycle:\n" +
                    "• You will see total trips\n" +
                    "• You will see total amount due\n\n" +
                    "You will then:\n" +
                    "• Pay via bank transfer\n" +
                    "• Send proof via WhatsApp",
            color = Color.LightGray
        )
        Divider()

        Text("Important", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text(
            "• Drivers without payment will be temporarily suspended\n" +
                    "• Fraud or misuse results in permanent bans\n" +
                    "• Keep all documents accurate and up to date",
            color = Color.LightGray
        )
        // Adds 10dp on top of the 14dp column spacing, which sets the acceptance row further apart
        // from the rules above it.
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Writing the new value back into the state triggers recomposition, which re-enables
            // or disables Continue straight away.
            Checkbox(
                checked = driverTermsAccepted,
                onCheckedChange = { driverTermsAccepted = it }

            )

            // weight(1f) gives the long label all the width the checkbox leaves over, so the text
            // wraps instead of pushing the checkbox off screen.
            Text(
                text = "I understand and accept these driver app terms, license fee rules, payment rules, and verification requirements.",
                modifier = Modifier.weight(1f),
                color = Color.LightGray
            )

        }

        // Registration stays disabled until the terms are accepted
        Button(
            onClick = { navController.navigate("register") },
            modifier = Modifier.fillMaxWidth(),
            enabled = driverTermsAccepted
        ) {
            Text("Continue")
        }

        // popBackStack goes to the previous destination regardless of the checkbox state.
        TextButton(
            onClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Back")
        }
    }
}
