/*
 * Opens a WhatsApp chat web link for the stored number through an ACTION_VIEW intent.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenWhatsAppAction(
    private val whatsappNumber: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only numbers do nothing; any other number goes into the URL as
        // given, without encoding.
        if (whatsappNumber.isNotBlank()) {
            val uri = Uri.parse("https://wa.me/$whatsappNumber")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
