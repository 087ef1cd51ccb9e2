/*
 * Click handler bound to one trip and a context that passes both to openNavigationForTrip when
 * invoked.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import com.example.dialatripdriver.TripsApi

internal class NavigateToTripAction(
    private val trip: TripsApi.TripItem,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openNavigationForTrip(context, trip)
    }
}
