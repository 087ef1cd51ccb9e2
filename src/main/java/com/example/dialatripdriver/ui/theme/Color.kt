/*
 * Fixed ARGB colours used by the app's dark theme.
 */
package com.example.dialatripdriver.ui.theme

import androidx.compose.ui.graphics.Color

val DarkBlueBackground = Color(0xFF0D0F14)

val BlueGlow = Color(0xFF3AA0FF)

val TextWhite = Color(0xFFFFFFFF)
