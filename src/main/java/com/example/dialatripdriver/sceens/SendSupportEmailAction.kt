/*
 * Reads three shared Compose states when clicked and builds a mailto URI whose subject and body
 * describe the driver's restriction. It then starts an ACTION_SENDTO intent with that URI.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

// Opens the mail client with a prefilled support request for a restricted driver account.
internal class SendSupportEmailAction(
    private val context: Context,
    private val driverLockAccountStatus: MutableState<String>,
    private val driverLockVerificationStatus: MutableState<String>,
    private val driverLockMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The status text comes from driverRestrictionTitle and is used in both the subject and
        // the body, so they show the same label.
        val statusText = driverRestrictionTitle(
            driverLockAccountStatus.value,
            driverLockVerificationStatus.value
        )
        // Uri.encode percent-escapes spaces, newlines and ampersands so they cannot split the
        // mailto query into extra parameters.
        val subject = Uri.encode("Driver Account Support - $statusText")
        // A blank lock message is written into the body as "Not supplied".
        val reason = driverLockMessage.value
        val body = Uri.encode(
            "Hello Dial-A-Trip,\n\n" +
                "I need assistance with my driver account.\n\n" +
                "Status: $statusText\n" +
                "Reason: ${reason.ifBlank { "Not supplied" }}\n\n" +
                "Thank you."
        )

        val uri = Uri.parse(
            "mailto:support@rides-help.example?subject=$subject&body=$body"
        )

        val intent = Intent(
            Intent.ACTION_SENDTO,
            uri
        )

        context.startActivity(intent)
    }
}
