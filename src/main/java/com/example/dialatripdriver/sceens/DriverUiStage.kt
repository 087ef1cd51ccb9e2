package com.example.dialatripdriver.sceens

/**
 * Where the active trip stands for the driver: no trip, going to the passenger, then the waiting
 * stages after the trip has started (pit stop, return leg, payment).
 */
enum class DriverUiStage {
    IDLE,
    WAITING_FOR_PASSENGER,
    WAITING_PIT_STOP,
    WAITING_RETURN,
    WAITING_PAYMENT
}
