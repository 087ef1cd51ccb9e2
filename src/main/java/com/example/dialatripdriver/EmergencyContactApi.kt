/*
 * Reads and upserts the signed-in driver's emergency phone through SupabaseRest.execute, filtered
 * or keyed by SessionManager.userId. Both calls read that id when they run, so
 * SessionManager.loadSession must have run first.
 */
package com.example.dialatripdriver

import io.ktor.http.HttpMethod
import java.net.URLEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The signed-in driver's emergency contact number (table emergency_contacts, one row per user). */
object EmergencyContactApi {
    @Serializable
    private data class EmergencyContactRow(val phone: String? = null)

    /**
     * The filter returns a JSON array. The first row's phone is the result, so no row, or a row
     * with a null phone, is a success holding null.
     */
    suspend fun getEmergencyContact(): Result<String?> = SupabaseRest.execute(
        "EmergencyContactApi",
        "getEmergencyContact",
        HttpMethod.Get,
        "/rest/v1/emergency_contacts?user_id=eq.${URLEncoder.encode(SessionManager.userId, "UTF-8")}"
    ) { SupabaseRest.json.decodeFromString(ListSerializer(EmergencyContactRow.serializer()), it).firstOrNull()?.phone }

    /**
     * on_conflict=user_id together with Prefer merge-duplicates makes this insert update the
     * existing row for that user_id, so a second save replaces the phone instead of adding a row.
     */
    suspend fun saveEmergencyContact(phone: String): Result<Unit> = SupabaseRest.execute(
        "EmergencyContactApi",
        "saveEmergencyContact",
        HttpMethod.Post,
        "/rest/v1/emergency_contacts?on_conflict=user_id",
        buildJsonObject {
            put("user_id", SessionManager.userId)
            put("phone", phone)
        }.toString(),
        prefer = "resolution=merge-duplicates"
    ) { }
}
