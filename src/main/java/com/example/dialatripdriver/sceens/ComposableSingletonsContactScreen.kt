/*
 * Holds prebuilt composable lambdas for the contact screen: a back icon, a button label and four
 * help sections. Each help lambda runs with a ColumnScope receiver and calls HelpTitle before
 * HelpBody, so its heading is composed above its text. The label lambda takes a RowScope receiver,
 * so it can only be placed inside a row-based slot.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsContactScreen {
    /**
     * The content description is the text that accessibility services announce for the arrow.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * A double newline inside the body string separates paragraphs within one HelpBody call.
     */
    val serviceAvailabilityHelp: @Composable ColumnScope.() -> Unit = {
        HelpTitle(title = "Service Availability")
        HelpBody(
            text =
                "Dial-A-Trip operates 24/7 across South Africa." +
                    "\n\nTrip availability depends on active drivers in your area."
        )
    }

    /**
     * The RowScope receiver restricts this label to row-based slots, such as a button's content.
     */
    val openMyTripsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Open My Trips",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    val safetyAndVerificationHelp: @Composable ColumnScope.() -> Unit = {
        HelpTitle(title = "Safety & Verification")
        HelpBody(
            text =
                "Passengers and drivers may be marked as Verified or Unverified."
                        + "\n\nVerified means submitted details were reviewed. Unverified users may still use the platform, but should be treated with caution."
        )
    }

    val privacyRequestsHelp: @Composable ColumnScope.() -> Unit = {
        HelpTitle(title = "Privacy Requests")
        HelpBody(
            text =
                "You may request access, correction or deletion of your stored personal information, subject to legal or operational "
                        + "requirements."
        )
    }

    /**
     * The two literals are joined with plus, and the leading double newline starts the second
     * paragraph.
     */
    val emergencyAssistanceHelp: @Composable ColumnScope.() -> Unit = {
        HelpTitle(title = "Emergency Assistance")
        HelpBody(
            text =
                "Dial-A-Trip support is not an emergency response service."
                        + "\n\nIf you are in immediate danger or need urgent assistance, contact local emergency services first."
        )
    }
}
