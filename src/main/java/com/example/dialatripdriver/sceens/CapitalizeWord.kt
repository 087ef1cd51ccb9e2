/*
 * Lowercases the whole word in the default locale, then title-cases its first letter, so "hELLO"
 * becomes "Hello".
 */
package com.example.dialatripdriver.sceens

import java.util.Locale

internal object CapitalizeWord : (String) -> CharSequence {
    override fun invoke(word: String): CharSequence {
        val lower = word.lowercase(Locale.getDefault())
        return lower.replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase(Locale.getDefault()) else ch.toString()
        }
    }
}
