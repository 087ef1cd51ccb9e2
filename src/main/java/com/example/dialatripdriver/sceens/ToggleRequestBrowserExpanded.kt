/*
 * Builds a callback that flips the request browser's expanded flag each time it runs.
 */
package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableState

fun toggleRequestBrowserExpanded(
    isRequestBrowserExpanded: MutableState<Boolean>
): () -> Unit = {
    isRequestBrowserExpanded.value = !isRequestBrowserExpanded.value
}
