package com.example.dialatripdriver.sceens

// Submits a neutral trip rating (0).
internal class DriverTripRatingNeutral(
    private val onSubmit: (Int) -> Unit
) : () -> Unit {
    /**
     * Always sends exactly 0; onSubmit handles delivery and any failure.
     */
    override fun invoke() {
        onSubmit(0)
    }
}
