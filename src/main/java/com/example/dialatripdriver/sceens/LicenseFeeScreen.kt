/*
 * Shows a driver's licence-fee status and lets the driver submit a payment notice or request a
 * plan change. LicenseFeeScreen keeps its data in remembered Compose state holders and passes
 * those holders to loadPaymentInfo. That function fills them from three TripsApi calls on first
 * composition and again after each successful submit or plan request. The cards build what they
 * show from the loaded licence summary and fall back to defaults while it is null. A pending claim
 * id disables both the payment button and the plan menu. recordLicensePayment is a suspend path
 * for recording a payment that logs failures through ErrorLoggerApi and then reloads through the
 * same holders.
 */
package com.example.dialatripdriver.sceens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dialatripdriver.ErrorLoggerApi
import com.example.dialatripdriver.SessionManager
import com.example.dialatripdriver.TripsApi
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Records a PayShap payment for the driver and updates the shared screen state from the result. It
 * takes the MutableState holders rather than plain values so it can write the status and reload
 * the data that the composable reads. It must run inside a coroutine, and the caller is expected
 * to have set isRecordingPayment to true beforehand, because this function only ever sets it back
 * to false.
 */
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
    // The summary's amountDue takes priority, and the loaded fee is used only when no summary has
    // arrived. For example, amountDue 45.0 is sent even if licenseFeeAmount is 5.0, while a null
    // summary with fee 5.0 sends 5.0.
    val result =
        TripsApi.recordDriverLicensePayment(
            licenseSummary.value?.amountDue ?: licenseFeeAmount.doubleValue,
            driverReference,
            "PayShap",
        )
    // The flag is cleared before branching, so the busy state is released on success and on
    // failure alike.
    isRecordingPayment.value = false
    when {
        result.isSuccess -> {
            statusMessage.value = "Payment notice submitted for admin review"
            // A reload brings in the new pendingClaimId and amountDue, which locks the payment
            // button and the plan menu. This call only launches the reload and does not wait for
            // it to finish.
            loadPaymentInfo(
                scope = scope,
                isLoading = isLoading,
                statusMessage = statusMessage,
                platformConfig = platformConfig,
                licenseFeeAmount = licenseFeeAmount,
                licenseSummary = licenseSummary,
            )
        }
        // On a failed Result, exceptionOrNull carries the cause. The log entry repeats the same
        // amount expression used for the request, so the logged amount matches what was sent.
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
                // The server's own message is shown when present, and the fixed text covers
                // exceptions that have no message.
                statusMessage.value = throwable.message ?: "Could not record payment notice"
            }
    }
}

/**
 * Loads the platform payment details, the pricing fare and the driver's licence summary into the
 * screen's state, one request after another.
 */
internal fun loadPaymentInfo(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    platformConfig: MutableState<TripsApi.PlatformPaymentConfig?>,
    licenseFeeAmount: MutableDoubleState,
    licenseSummary: MutableState<TripsApi.DriverLicenseSummary?>,
) {
    // The work runs in the caller's scope, so it is cancelled when the screen leaves composition.
    // The three requests run one after another inside this single coroutine, which means the one
    // isLoading window covers all of them.
    scope.launch {
        isLoading.value = true
        // The status is cleared first so the summary failure branch below can tell whether the
        // platform-config request has already reported an error.
        statusMessage.value = ""

        // On failure platformConfig keeps its previous value, which is null on the first load, so
        // the PayShap line shows "Not available".
        TripsApi.getPlatformPaymentConfig()
            .onSuccess { platformConfig.value = it }
            .onFailure {
                val details = it.message ?: it.javaClass.simpleName
                ErrorLoggerApi.logError("LicenseFeeScreen", "load_platform_payment_config", details)
                statusMessage.value = it.message ?: "Could not load platform payment details"
            }
        // A pricing failure is ignored and not logged, and licenseFeeAmount then keeps its earlier
        // value, which is 0.0 on the first load.
        TripsApi.getCurrentPricing()
            .onSuccess { licenseFeeAmount.doubleValue = it.licensePaymentFare }

        // This request runs after pricing, so when it succeeds ratePerTrip overwrites the
        // licensePaymentFare set just above. For example, a fare of 5.0 and a rate of 4.5 leave
        // 4.5 in the state. The pricing value survives only when the summary request fails.
        TripsApi.getDriverLicenseSummary()
            .onSuccess {
                licenseSummary.value = it
                licenseFeeAmount.doubleValue = it.ratePerTrip
            }
            .onFailure {
                val details = it.message ?: it.javaClass.simpleName
                ErrorLoggerApi.logError("LicenseFeeScreen", "load_driver_license_summary", details)
                // Only the first error is kept, so a failure here never hides an earlier
                // platform-config message.
                if (statusMessage.value.isBlank()) {
                    statusMessage.value = it.message ?: "Could not load license fee summary"
                }
            }
        // This is reached after all three requests have returned, whatever their outcomes.
        isLoading.value = false
    }
}

/**
 * Locale.US fixes the decimal separator as a dot whatever the device locale is. For example, 12.5
 * becomes "R 12.50" and 0.0 becomes "R 0.00".
 */
private fun formatRand(value: Double): String = String.format(Locale.US, "R %.2f", value)

/**
 * Trims the expiry value and cuts it to at most ten characters. A 25-character value keeps only
 * its first 10, a shorter non-blank value is shown as it is, and null, empty or whitespace-only
 * input becomes "Not active yet".
 */
private fun compactDate(value: String?): String {
    val raw = value?.trim().orEmpty()
    return when {
        raw.length >= 10 -> raw.take(10)
        raw.isNotBlank() -> raw
        else -> "Not active yet"
    }
}

/**
 * Composes the full-screen licence-fee page and owns all of its state. The system back button and
 * the two on-screen close controls all call onBack.
 */
@Composable
fun LicenseFeeScreen(
    onBack: () -> Unit
) {
    // Routes the system back gesture to the same onBack callback the header button uses.
    BackHandler(onBack = onBack)

    val scope = rememberCoroutineScope()
    // Several values are kept both as state objects and as delegated vars. The objects are what
    // loadPaymentInfo needs so it can write into them from outside, and the delegates give the UI
    // code plain reads and writes of the same state.
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    var isRecordingPayment by remember { mutableStateOf(false) }
    val statusMessageState = remember { mutableStateOf("") }
    var statusMessage by statusMessageState
    val platformConfigState = remember { mutableStateOf<TripsApi.PlatformPaymentConfig?>(null) }
    var platformConfig by platformConfigState
    val licenseFeeAmountState = remember { mutableDoubleStateOf(0.0) }
    var licenseFeeAmount by licenseFeeAmountState
    val licenseSummaryState = remember { mutableStateOf<TripsApi.DriverLicenseSummary?>(null) }
    var licenseSummary by licenseSummaryState
    var planMenuExpanded by remember { mutableStateOf(false) }
    var isUpdatingPlan by remember { mutableStateOf(false) }

    // The first eight characters of the session user id are uppercased after a fixed prefix. For
    // example, an id "ab12cd34ef" gives "DRIVER-AB12CD34", and an id shorter than eight characters
    // is used whole. This same reference is shown to the driver and sent with the payment notice.
    val driverReference = "DRIVER-${SessionManager.userId.take(8).uppercase()}"

    // This local function shadows the top-level loadPaymentInfo and binds it to this screen's
    // state holders, so the later reload calls need no arguments.
    fun loadPaymentInfo() = loadPaymentInfo(
        scope, isLoadingState, statusMessageState, platformConfigState, licenseFeeAmountState, licenseSummaryState
    )

    // With a Unit key the load starts once when the screen enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        loadPaymentInfo()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LicenseBg)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                FilledIconButton(
                    onClick = onBack,
                    modifier = Modifier.size(40.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = LicenseCardSoft,
                        contentColor = LicenseWhite
                    )
                ) {
                    Text("<", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Column(
                    modifier = Modifier.padding(start = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    Text(
                        text = "License Fees",
                        color = LicenseWhite,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "Payments, cycle status & license plan",
                        color = LicenseMuted,
                        fontSize = 11.sp
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The summary is read into a local val so it can be smart-cast inside the lambdas
                // below. The fields after it supply defaults while it is null, such as the weekly
                // plan, zero trips and zero due. The rate falls back to the loaded fee.
                val summary = licenseSummary
                val licensePlan = summary?.licensePlan ?: "weekly"
                val tripCount = summary?.tripCount ?: 0
                val ratePerTrip = summary?.ratePerTrip ?: licenseFeeAmount
                val amountDue = summary?.amountDue ?: 0.0
                val expiresAt = summary?.licenseExpiresAt
                val pendingClaimId = summary?.pendingClaimId
                val pendingClaimAmount = summary?.pendingClaimAmount ?: 0.0
                // A claim counts as pending only when its id is neither null nor blank. That one
                // flag drives the status line, the badge colours, the plan lock and the review
                // highlight.
                val hasPendingClaim = !pendingClaimId.isNullOrBlank()
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(elevation = 8.dp, shape = RoundedCornerShape(22.dp)),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = LicenseCard)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Amount Due",
                                    color = LicenseMuted,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // The amount is replaced by "Loading..." while a load is running,
                                // so the 0.0 default is not shown as a real due amount.
                                Text(
                                    text = if (isLoading) "Loading..." else formatRand(amountDue),
                                    color = LicenseWhite,
                                    fontSize = 26.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = if (hasPendingClaim) "Payment pending admin review" else "Ready for payment notice",
                                    color = if (hasPendingClaim) LicenseWarning else LicenseGreen,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // The plan badge switches from a blue tint to a warning tint while a
                            // claim is pending, with matching border alpha.
                            Box(
                                modifier = Modifier
                                    .background(
                                        color = if (hasPendingClaim) LicenseWarning.copy(alpha = 0.12f) else LicenseBlue.copy(alpha = 0.14f),
                                        shape = RoundedCornerShape(14.dp)
                                    )
                                    .border(
                                        width = 1.dp,
                                        color = if (hasPendingClaim) LicenseWarning.copy(alpha = 0.55f) else LicenseBlue.copy(alpha = 0.55f),
                                        shape = RoundedCornerShape(14.dp)
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                Text(
                                    text = displayPlanLabel(licensePlan),
                                    color = LicenseWhite,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        Text(
                            text = "Your current due is calculated from completed trips in this license cycle. Submit your payment notice only after paying with the reference below.",
                            color = LicenseMuted,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        )
                    }
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = LicenseCard)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = "License Summary",
                            color = LicenseWhite,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // While loading, the tiles are swapped for a spinner, so their default
                        // values never appear during a reload.
                        if (isLoading) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(LicenseCardInner, RoundedCornerShape(16.dp))
                                    .border(1.dp, LicenseBorder, RoundedCornerShape(16.dp))
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = LicenseBlue,
                                    strokeWidth = 2.dp
                                )
                                Text("Loading payment details...", color = LicenseMuted, fontSize = 12.sp)
                            }
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                SummaryTile("Unpaid Trips", tripCount.toString(), modifier = Modifier.weight(1f))
                                SummaryTile("Rate / Trip", formatRand(ratePerTrip), modifier = Modifier.weight(1f))
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // compactDate turns a missing expiry into "Not active yet" instead
                                // of an empty tile.
                                SummaryTile("Expiry Date", compactDate(expiresAt), modifier = Modifier.weight(1f))
                                SummaryTile("Current Plan", displayPlanLabel(licensePlan), modifier = Modifier.weight(1f))
                            }
                            // This highlight appears only for a pending claim, and its amount
                            // falls back to R 0.00 when the summary gives none.
                            if (hasPendingClaim) {
                                HighlightLine("Payment Review", "Pending • ${formatRand(pendingClaimAmount)}", LicenseWarning)
                            }
                        }
                    }
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = LicenseCard)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = "Payment Plan",
                            color = LicenseWhite,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(LicenseCardInner, RoundedCornerShape(16.dp))
                                .border(1.dp, LicenseBorder, RoundedCornerShape(16.dp))
                                .padding(12.dp)
                        ) {
                            Text("Current plan", color = LicenseMuted, fontSize = 11.sp)
                            Box {
                                // The menu can only open when a summary has loaded, the server
                                // allows a change, the driver is past the weekly-only first month,
                                // no claim is pending, and no load or plan request is running. The
                                // summary != null check also lets the smart cast read its flags.
                                Text(
                                    text = "${displayPlanLabel(licensePlan)} ▼",
                                    modifier = Modifier.clickable(
                                        enabled = !isLoading && !isUpdatingPlan && !hasPendingClaim && summary != null &&
                                            summary.canChangePlan && !summary.firstMonthWeeklyOnly
                                    ) {
                                        planMenuExpanded = true
                                    },
                                    color = LicenseWhite,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                DropdownMenu(
                                    expanded = planMenuExpanded,
                                    onDismissRequest = { planMenuExpanded = false }
                                ) {
                                    // Only fortnightly and monthly are offered. Weekly cannot be
                                    // requested from this menu even though it is the default plan.
                                    listOf("fortnightly", "monthly").forEach { targetPlan ->
                                        DropdownMenuItem(
                                            text = { Text("Request ${displayPlanLabel(targetPlan)}") },
                                            onClick = {
                                                planMenuExpanded = false
                                                isUpdatingPlan = true
                                                statusMessage = "Submitting plan change request..."
                                                scope.launch {
                                                    // On success the server's message is preferred, and
                                                    // the data is reloaded so the new plan state and
                                                    // flags appear. isUpdatingPlan is cleared after
                                                    // either outcome.
                                                    TripsApi.changeDriverLicensePlan(targetPlan)
                                                        .onSuccess {
                                                            statusMessage = it.message ?: "Plan change requested. Waiting for admin approval."
                                                            loadPaymentInfo()
                                                        }
                                                        .onFailure {
                                                            statusMessage = it.message ?: "Could not change payment plan"
                                                        }
                                                    isUpdatingPlan = false
                                                }
                                            }
                                        )
                                    }
                                }
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = when {
                                    // The branches are checked in order. The first-month rule wins
                                    // over canChangePlan, a pending claim locks an allowed change,
                                    // and a null summary falls through to the generic text.
                                    summary?.firstMonthWeeklyOnly == true ->
                                        "New drivers use Weekly for the first month."
                                    summary?.canChangePlan == true ->
                                        if (hasPendingClaim) {
                                            "Plan locked while payment review is pending."
                                        } else {
                                            "You may request a plan change once per month. Admin must approve it after reviewing payment history."
                                        }
                                    else ->
                                        "Plan change requests are available once per month after the first month."
                                },
                                color = LicenseMuted,
                                fontSize = 11.sp,
                                lineHeight = 15.sp
                            )
                            // The approval warning appears only in the state where the plan menu
                            // could actually open.
                            if (summary != null && !summary.firstMonthWeeklyOnly && summary.canChangePlan) {
                                if (!hasPendingClaim) {
                                    Spacer(modifier = Modifier.height(6.dp))
                                    Text(
                                        text = "Admin approval is required before your plan changes.",
                                        color = LicenseWarning,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        lineHeight = 15.sp
                                    )
                                }
                            }
                        }
                    }
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = LicenseCard)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = "Payment Details",
                            color = LicenseWhite,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        PaymentLine(label = "Reference", value = driverReference)
                        // The PayShap number comes from the platform config and shows "Not
                        // available" until that request succeeds.
                        PaymentLine(label = "PayShap", value = platformConfig?.payshapNumber ?: "Not available")
                    }
                }

                // The early return blocks a second tap that lands before recomposition has
                // disabled the button. The flag is set again only after the request finishes.
                Button(
                    onClick = {
                        if (isRecordingPayment) return@Button
                        isRecordingPayment = true
                        statusMessage = "Recording payment notice..."
                        scope.launch {
                            val currentSummary = licenseSummary
                            // The summary is captured when the tap happens. Its amountDue is sent
                            // when present, and otherwise the loaded fee is used.
                            val amount = currentSummary?.amountDue ?: licenseFeeAmount
                            TripsApi.submitLicensePaymentNotice(amount, driverReference)
                                .onSuccess {
                                    statusMessage = "Payment notice submitted. Waiting for admin review."
                                    // A reload after success brings in the new pendingClaimId,
                                    // which disables this button and changes its label to "Payment
                                    // Pending Review".
                                    loadPaymentInfo()
                                }
                                .onFailure {
                                    statusMessage = it.message ?: "Could not record payment notice"
                                }
                            isRecordingPayment = false
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !isLoading && !isRecordingPayment && licenseSummary?.pendingClaimId.isNullOrBlank(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LicenseBlue,
                        contentColor = LicenseWhite,
                        disabledContainerColor = LicenseCardSoft,
                        disabledContentColor = LicenseMuted
                    )
                ) {
                    Text(
                        text = when {
                            isRecordingPayment -> "Submitting..."
                            licenseSummary?.pendingClaimId.isNullOrBlank() -> "Submit Payment Notice"
                            else -> "Payment Pending Review"
                        },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // The status card is shown only for a non-blank message, and loadPaymentInfo
                // clears the message to empty at its start.
                if (statusMessage.isNotBlank()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = LicenseCardSoft)
                    ) {
                        Text(
                            text = statusMessage,
                            modifier = Modifier.padding(12.dp),
                            color = LicenseWhite,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }

                TextButton(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Close", color = LicenseBlue)
                }

                Spacer(modifier = Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Draws one labelled value in an inset tile. A blank value shows "-" and the value text can be
 * selected and copied. The caller supplies the modifier that sets the tile's weight in its row.
 */
@Composable
private fun SummaryTile(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(LicenseCardInner, RoundedCornerShape(16.dp))
            .border(1.dp, LicenseBorder, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label, color = LicenseMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        SelectionContainer {
            // ifBlank turns an empty or whitespace-only value into "-", so the tile never
            // collapses to an empty line.
            Text(value.ifBlank { "-" }, color = LicenseWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Draws a full-width label and value on a background and border tinted by the given tone, at
 * alphas 0.1 and 0.55.
 */
@Composable
private fun HighlightLine(label: String, value: String, tone: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(tone.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
            .border(1.dp, tone.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = LicenseMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            Text(value, color = LicenseWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Draws a full-width, selectable payment field so the driver can copy the reference or the PayShap
 * number. A blank value shows as "-".
 */
@Composable
private fun PaymentLine(label: String, value: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LicenseCardInner, RoundedCornerShape(16.dp))
            .border(1.dp, LicenseBorder, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label, color = LicenseMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        SelectionContainer {
            Text(value.ifBlank { "-" }, color = LicenseWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The fixed colour palette used by every part of this screen.
 */
private val LicenseBg = Color(0xFF070B12)
private val LicenseCard = Color(0xFF101722)
private val LicenseCardSoft = Color(0xFF182132)
private val LicenseCardInner = Color(0xFF0E1420)
private val LicenseBlue = Color(0xFF3AA0FF)
private val LicenseWhite = Color.White
private val LicenseMuted = Color(0xFFB8C0D4)
private val LicenseBorder = Color(0xFF2B3446)
private val LicenseGreen = Color(0xFF66BB6A)
private val LicenseWarning = Color(0xFFFFB74D)

/**
 * Plan codes are trimmed and lowercased with Locale.US before they are matched, so " MONTHLY "
 * gives "Monthly". Null or any unknown code gives "Weekly", which matches the screen's default
 * plan.
 */
private fun displayPlanLabel(plan: String?): String = when (plan?.trim()?.lowercase(Locale.US)) {
    "monthly" -> "Monthly"
    "fortnightly" -> "Fortnightly"
    else -> "Weekly"
}
