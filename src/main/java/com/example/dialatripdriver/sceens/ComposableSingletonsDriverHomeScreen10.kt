package com.example.dialatripdriver.sceens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDriverHomeScreen10 {
    /**
     * The 45-minute figure is a literal inside this string, not read from a variable.
     */
    val `lambda-10`: @Composable () -> Unit = { Text("This will create a 45-minute emergency tracking link for this trip and open WhatsApp with a prepared message to your emergency contact. WhatsApp will still require you to press Send. Use only when you feel unsafe or need urgent help.") }
}
