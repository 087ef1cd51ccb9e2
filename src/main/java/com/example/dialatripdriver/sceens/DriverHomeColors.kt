/*
 * Shared colours for the home screen's text, buttons and menu.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.ui.graphics.Color

internal val DriverBlue = Color(0xFF3AA0FF)
internal val DriverWhite = Color(0xFFFFFFFF)
internal val DriverMuted = Color(0xFF9AA8BA)
