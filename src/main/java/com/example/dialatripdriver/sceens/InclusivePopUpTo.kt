/*
 * Marks a pop-up-to as inclusive, so the target destination is also popped.
 */
package com.example.dialatripdriver.sceens

import androidx.navigation.PopUpToBuilder

internal object InclusivePopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
