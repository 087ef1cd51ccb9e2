package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsDriverHomeScreen1 {
    /**
     * Only the label is defined here; the tap action belongs to whichever Row slot receives it.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = { Text("Report", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}
