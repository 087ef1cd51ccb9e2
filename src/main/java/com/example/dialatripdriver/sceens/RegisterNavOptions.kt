/*
 * Pops the back stack up to and including the "register" route.
 */
package com.example.dialatripdriver.sceens

import androidx.navigation.NavOptionsBuilder

internal object RegisterNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo("register", InclusivePopUpTo)
    }
}
