package com.example.dialatripdriver.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3's default type scale; the theme changes colours only.
 */
val Typography = Typography()
