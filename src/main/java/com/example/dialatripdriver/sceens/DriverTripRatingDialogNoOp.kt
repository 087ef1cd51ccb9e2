/*
 * Provides one shared lambda that ignores every call and returns Unit.
 */
package com.example.dialatripdriver.sceens

internal val DriverTripRatingDialogNoOp: () -> Unit = {}
