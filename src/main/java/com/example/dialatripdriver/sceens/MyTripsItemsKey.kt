/*
 * Maps a list index to its item's key by applying the key function to items[index].
 */
package com.example.dialatripdriver.sceens

import kotlin.jvm.functions.Function1

internal class MyTripsItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
