/*
 * Holds one trip and a context and, when invoked, passes both unchanged to openNavigationForTrip.
 */
package com.example.dialatripdriver.sceens

import android.content.Context
import com.example.dialatripdriver.TripsApi

internal class NavigateToTripFromActiveAction(
    private val trip: TripsApi.TripItem,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openNavigationForTrip(context, trip)
    }
}
