/*
 * Sends a caught failure to the error logger under fixed screen and action names, with a fallback
 * message when the throwable has none.
 */
package com.example.dialatripdriver.sceens

import com.example.dialatripdriver.ErrorLoggerApi

internal suspend fun submitErrorReport(error: Throwable) {
    ErrorLoggerApi.logError(
        screenName = "DriverHomeScreen",
        actionName = "submit_report",
        errorMessage = error.message ?: "Could not submit report",
        details = ErrorLoggerApi.buildDetails("throwable" to error.toString())
    )
}
