/*
 * Shows the emergency button's label, switching to a progress text while isActivatingEmergency is
 * true.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.DriverHomeScreenButtonLabel(isActivatingEmergency: Boolean) {
    Text(if (isActivatingEmergency) "Preparing..." else "Activate")
}
