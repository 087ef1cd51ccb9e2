/*
 * Sends one JSON row per error to the backend, adding the current user, the app version and the
 * time to the screen, action, message and details the caller passes. SupabaseRest.execute calls
 * logError on every failed request, so this object posts with its own HttpClient rather than
 * through execute. That way a failing log post does not log itself again. buildDetails formats the
 * details text those calls attach.
 */
package com.example.dialatripdriver

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Posts error rows to the backend's app_error_logs table. Logging never throws: a failed post is
 * only written to logcat.
 */
object ErrorLoggerApi {
    private const val TAG = "ErrorLoggerApi"

    /**
     * A separate client from SupabaseRest.client, used only for error rows.
     */
    private val client = HttpClient(Android)

    /** A JSON object of [pairs]; numbers and booleans stay JSON values, anything else is text. */
    fun buildDetails(vararg pairs: Pair<String, Any?>): String = buildJsonObject {
        // Example: buildDetails("status_code" to 404, "ok" to false, "body" to null) gives
        // {"status_code":404,"ok":false,"body":null}.
        pairs.forEach { (key, value) ->
            when (value) {
                is Number -> put(key, value)
                is Boolean -> put(key, value)
                else -> put(key, value?.toString())
            }
        }
    }.toString()

    suspend fun logError(
        screenName: String,
        actionName: String,
        errorMessage: String,
        details: String? = null
    ) {
        val row = buildJsonObject {
            put("screen_name", screenName)
            put("action_name", actionName)
            put("error_message", errorMessage)
            put("details", details)
            // A blank id is stored as JSON null rather than as an empty text.
            put("user_id", SessionManager.userId.ifBlank { null })
            put("app_version", VersionInfo.VERSION_NAME)
            put("created_at", JsonPrimitive(Instant.now().toString()))
        }
        try {
            client.post("${BackendConfig.supabaseUrl}/rest/v1/app_error_logs") {
                // With no token the row goes out without a bearer header.
                if (SessionManager.accessToken.isNotBlank()) bearerAuth(SessionManager.accessToken)
                contentType(ContentType.Application.Json)
                setBody(row.toString())
            }
        } catch (e: Exception) {
            // Any exception from the post stops here, so a caller's own error path continues
            // unaffected.
            Log.w(TAG, "Could not log $screenName/$actionName: $errorMessage", e)
        }
    }
}
