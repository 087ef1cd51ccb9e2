package com.example.dialatripdriver.sceens

// Submits a positive trip rating (1).
internal class DriverTripRatingPositive(
    private val onSubmit: (Int) -> Unit
) : () -> Unit {
    /**
     * Always sends exactly 1; onSubmit handles delivery and any failure.
     */
    override fun invoke() {
        onSubmit(1)
    }
}
