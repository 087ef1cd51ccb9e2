/*
 * Draws one entry of the driver's hamburger menu as bold white text that runs `onClick` when
 * tapped.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DriverHamburgerMenuItem(title: String, onClick: () -> Unit) {
    // The modifier order is width, then clickable, then padding, so the whole 200 dp row is
    // tappable, including its 18 dp and 12 dp padding.
    Text(
        text = title,
        color = DriverWhite,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .width(200.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp)
    )
}
