/*
 * Decides whether a driver profile should be locked out and supplies the text to show when it is.
 * isLocked checks, in order, a missing profile, the account status, the trial end and the
 * commission coverage.
 */
package com.example.dialatripdriver.security

import com.example.dialatripdriver.DriverProfile
import java.time.Instant

object DriverAccessChecker {
    fun isLocked(profile: DriverProfile?): Boolean {
        // A missing profile counts as locked.
        if (profile == null) return true

        // A null status is treated as active; unknown statuses also fall through to the commission
        // check.
        when (profile.accountStatus ?: "active") {
            "suspended" -> return true
            "expired" -> return true
            "trial" -> {
                val trialEnd = profile.trialEndsAt
                if (trialEnd != null) {
                    // Instant.parse throws on text that is not an ISO-8601 instant.
                    val endTime = Instant.parse(trialEnd)
                    if (Instant.now().isAfter(endTime)) return true
                }
            }
        }

        // This applies to every status that got this far, trials included.
        profile.commissionsPaidUntil?.let {
            val endTime = Instant.parse(it)
            if (Instant.now().isAfter(endTime)) return true
        }

        return false
    }

    fun lockMessage(profile: DriverProfile?): String {
        return profile?.lockMessage
            ?: "Your driver account is currently not active. Please contact Dial-A-Trip support."
    }
}
