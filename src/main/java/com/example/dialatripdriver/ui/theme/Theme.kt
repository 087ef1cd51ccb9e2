/*
 * Wraps screen content in Material 3 using one dark colour scheme built from the shared colours
 * plus the Typography value. No light or dynamic scheme is chosen.
 */
package com.example.dialatripdriver.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Background and surface share one colour, and every on-colour is white.
 */
private val DarkColorScheme = darkColorScheme(
    primary = BlueGlow,
    onPrimary = TextWhite,
    background = DarkBlueBackground,
    onBackground = TextWhite,
    surface = DarkBlueBackground,
    onSurface = TextWhite
)

@Composable
fun DialATripDriverTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
