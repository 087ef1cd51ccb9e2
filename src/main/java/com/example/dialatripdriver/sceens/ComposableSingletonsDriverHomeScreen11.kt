package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDriverHomeScreen11 {
    /**
     * The RowScope receiver suits a Row slot such as a button's content.
     */
    val `lambda-11`: @Composable RowScope.() -> Unit = { Text("Go to My Profile") }
}
