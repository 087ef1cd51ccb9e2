/*
 * Navigation options that pop the back stack through the home route, inclusive via
 * PopUpToInclusive.
 */
package com.example.dialatripdriver.sceens

import androidx.navigation.NavOptionsBuilder

internal object NavigateToHome : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("home", PopUpToInclusive)
    }
}
