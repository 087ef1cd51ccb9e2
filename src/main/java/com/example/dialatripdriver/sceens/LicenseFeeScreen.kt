package com.example.dialatripdriver.sceens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.example.dialatripdriver.ErrorLoggerApi
import com.example.dialatripdriver.TripsApi

import kotlinx.coroutines.CoroutineScope

internal suspend fun recordLicensePayment(
    scope: CoroutineScope,
    driverReference: String,
    isRecordingPayment: MutableState<Boolean>,
    licenseSummary: MutableState<TripsApi.DriverLicenseSummary?>,
    licenseFeeAmount: MutableDoubleState,
    statusMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    platformConfig: MutableState<TripsApi.PlatformPaymentConfig?>,
) {
    // The amount due from the loaded summary takes precedence; the configured fee is used only
    // when no summary or amount due is loaded.
    val result =
        TripsApi.recordDriverLicensePayment(
            licenseSummary.value?.amountDue ?: licenseFeeAmount.doubleValue,
            driverReference,
            "PayShap",
        )
    // Cleared before branching so the recording flag resets on both success and failure.
    isRecordingPayment.value = false
    when {
        result.isSuccess -> {
            statusMessage.value = "Payment notice submitted for admin review"
            // Reloads the summary and platform config so the screen reflects the submitted notice.
            loadPaymentInfo(
                scope = scope,
                isLoading = isLoading,
                statusMessage = statusMessage,
                platformConfig = platformConfig,
                licenseFeeAmount = licenseFeeAmount,
                licenseSummary = licenseSummary,
            )
        }
        result.isFailure ->
            result.exceptionOrNull()?.let { throwable ->
                ErrorLoggerApi.logError(
                    "LicenseFeeScreen",
                    "record_driver_license_payment",
                    throwable.message ?: throwable.javaClass.simpleName,
                    ErrorLoggerApi.buildDetails(
                        "amount" to (licenseSummary.value?.amountDue ?: licenseFeeAmount.doubleValue),
                        "reference" to driverReference,
                        "method" to "PayShap",
                    ),
                )
                // Falls back to a generic message when the exception carries none.
                statusMessage.value = throwable.message ?: "Could not record payment notice"
            }
    }
}
