/*
 * Holds one trip's passenger name, phone and optional photo; the class is private to this file.
 */
package com.example.dialatripdriver.sceens

private data class PassengerCardCacheEntry(
    val tripId: String,
    val passengerId: String?,
    val fullName: String,
    val phone: String,
    val profilePhotoUrl: String?
)
