/*
 * Reports a failed passenger-rating submission to ErrorLoggerApi, tagged with the home screen and
 * the submit action. It uses the throwable's message, or a generic fallback, and adds its
 * toString() as detail.
 */
package com.example.dialatripdriver.sceens

import com.example.dialatripdriver.ErrorLoggerApi

import kotlinx.coroutines.CoroutineScope

internal class TripRatingError(private val throwable: Throwable)  : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
                    ErrorLoggerApi.logError(
                        screenName = "DriverHomeScreen",
                        actionName = "submit_trip_rating",
                        errorMessage = throwable.message ?: "Could not submit rating",
                        details = ErrorLoggerApi.buildDetails("throwable" to throwable.toString())
                    )
    }

}
