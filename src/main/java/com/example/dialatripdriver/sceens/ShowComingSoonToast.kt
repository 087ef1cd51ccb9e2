/*
 * Placeholder menu action for features without a screen: closes the menu and shows a short "Coming
 * Soon!" toast.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ShowComingSoonToast(
    private val context: Context,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        Toast.makeText(context, "Coming Soon!", Toast.LENGTH_SHORT).show()
    }
}
