/*
 * Pop-up options that also remove the target destination itself from the back stack.
 */
package com.example.dialatripdriver.sceens

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
