/*
 * Halves a count by integer division, truncating toward zero: 7 gives 3, -7 gives -3.
 */
package com.example.dialatripdriver.sceens

private object HalveCountFunction : (Int) -> Int {
    override fun invoke(count: Int): Int = count / 2
}
