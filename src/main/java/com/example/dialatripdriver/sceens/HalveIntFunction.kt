/*
 * Halves an Int by integer division, truncating toward zero: 9 gives 4, -9 gives -4.
 */
package com.example.dialatripdriver.sceens

private object HalveIntFunction : (Int) -> Int {
    override fun invoke(count: Int): Int = count / 2
}
