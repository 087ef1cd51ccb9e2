package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsDriverHomeScreen {
    /**
     * Only the label is defined here; the tap action belongs to whichever Row slot receives it.
     */
    val reportLabel: @Composable RowScope.() -> Unit = { Text("Report", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

    /**
     * The 45-minute figure is a literal inside this string, not read from a variable.
     */
    val emergencyConfirmText: @Composable () -> Unit = { Text("This will create a 45-minute emergency tracking link for this trip and open WhatsApp with a prepared message to your emergency contact. WhatsApp will still require you to press Send. Use only when you feel unsafe or need urgent help.") }

    /**
     * The RowScope receiver suits a Row slot such as a button's content.
     */
    val goToProfileLabel: @Composable RowScope.() -> Unit = { Text("Go to My Profile") }
}
