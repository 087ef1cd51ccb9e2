package com.example.dialatripdriver

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The shared request path of the backend API objects: the backend's REST, auth and RPC endpoints
 * under [BackendConfig.supabaseUrl], with the signed-in driver's access token. Columns are
 * snake_case on the wire and camelCase in the data classes.
 */
internal object SupabaseRest {
    val client = HttpClient(Android)

    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        namingStrategy = JsonNamingStrategy.SnakeCase
    }

    /** The server's own wording of an error body, where it has one. */
    private fun serverMessage(body: String): String? = runCatching {
        val error = json.parseToJsonElement(body) as JsonObject
        listOf("msg", "message", "error_description", "error")
            .firstNotNullOfOrNull { key -> error[key]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } }
    }.getOrNull()

    /**
     * Sends [body] to [path] and decodes a 2xx answer with [decode]. Any other status, and any
     * exception, is logged through ErrorLoggerApi under [screenName]/[actionName] and returned as
     * a failure carrying the server's message.
     */
    suspend fun <T> execute(
        screenName: String,
        actionName: String,
        method: HttpMethod,
        path: String,
        body: String? = null,
        prefer: String? = null,
        accessToken: String = SessionManager.accessToken,
        decode: (String) -> T
    ): Result<T> {
        return try {
            val response = client.request("${BackendConfig.supabaseUrl}$path") {
                this.method = method
                if (accessToken.isNotBlank()) bearerAuth(accessToken)
                prefer?.let { header("Prefer", it) }
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }
            val text = response.bodyAsText()
            val statusCode = response.status.value
            if (statusCode in 200..299) {
                Result.success(decode(text))
            } else {
                val errorMessage = serverMessage(text) ?: "$actionName failed (HTTP $statusCode)"
                ErrorLoggerApi.logError(
                    screenName,
                    actionName,
                    errorMessage,
                    ErrorLoggerApi.buildDetails("status_code" to statusCode, "response_body" to text)
                )
                Result.failure(IllegalStateException(errorMessage))
            }
        } catch (e: Exception) {
            ErrorLoggerApi.logError(
                screenName,
                actionName,
                "$actionName failed: ${e.message ?: e.javaClass.simpleName}",
                ErrorLoggerApi.buildDetails("exception" to e.javaClass.simpleName, "stacktrace" to e.stackTraceToString())
            )
            Result.failure(e)
        }
    }
}
