/*
 * Default content-type function that returns null for every item, whatever its value.
 */
package com.example.dialatripdriver.sceens

import kotlin.jvm.functions.Function1

internal object MyTripsItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
