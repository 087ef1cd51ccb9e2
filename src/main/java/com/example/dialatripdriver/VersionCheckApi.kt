/*
 * Fetches the driver app's release row from the backend and turns it into update flags for this
 * build. checkVersion sends one GET and rejects non-2xx replies. It then decodes the body as a
 * list of AppVersionRow, takes the first row and compares VersionInfo.VERSION_NAME with that row's
 * latest and minimum versions through compareVersionNames. Request, status and decoding failures
 * come back as Result.failure instead of being thrown. The HttpClient and Json instances are
 * created once and shared by every call.
 */
package com.example.dialatripdriver

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Asks the backend for the driver app's current release (table app_versions, app "driver") and
 * compares it with [VersionInfo.VERSION_NAME].
 */
object VersionCheckApi {
    private val client = HttpClient(Android)
    /**
     * ignoreUnknownKeys lets the select=* reply carry columns that AppVersionRow does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class AppVersionRow(
        @SerialName("latest_version_name") val latestVersionName: String,
        @SerialName("min_supported_version_name") val minSupportedVersionName: String = "",
        @SerialName("update_message") val updateMessage: String = "",
        @SerialName("apk_url") val apkUrl: String = ""
    )

    data class AppVersionInfo(
        val latestVersionName: String,
        val updateMessage: String,
        val apkUrl: String,
        /** This version is below the lowest one still supported. */
        val mustUpdate: Boolean,
        /** A newer release than this version exists. */
        val updateAvailable: Boolean
    )

    /** Compares dotted version names part by part as numbers, so "1.10" is above "1.9". */
    internal fun compareVersionNames(a: String, b: String): Int {
        /**
         * A part that is not a plain integer counts as 0, so "1.5-beta" reads as [1, 0] and a
         * blank name reads as [0].
         */
        val left = a.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.trim().split('.').map { it.toIntOrNull() ?: 0 }
        /**
         * Parts missing on the shorter side count as 0, so "1.5" equals "1.5.0". The first part
         * that differs decides the sign.
         */
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    suspend fun checkVersion(): Result<AppVersionInfo> {
        return try {
            val response = client.get("${BackendConfig.supabaseUrl}/rest/v1/app_versions") {
                parameter("app", "eq.driver")
                parameter("select", "*")
            }
            // The body is read before the status check so that a failed reply's text can go into
            // the log details.
            val body = response.bodyAsText()
            if (response.status.value !in 200..299) {
                val message = "Version check failed: HTTP ${response.status.value}"
                ErrorLoggerApi.logError(
                    "VersionCheckApi",
                    "checkVersion",
                    message,
                    ErrorLoggerApi.buildDetails("response_body" to body)
                )
                // Returned rather than thrown, so the catch below does not log this failure a
                // second time.
                return Result.failure(IllegalStateException(message))
            }
            // With several rows, the first in reply order wins. An empty list becomes a failure
            // that is not logged. A missing latest_version_name makes decoding throw, and the
            // catch handles that.
            val release = json.decodeFromString(ListSerializer(AppVersionRow.serializer()), body).firstOrNull()
                ?: return Result.failure(IllegalStateException("No driver app release"))
            val current = VersionInfo.VERSION_NAME
            // mustUpdate is false when no minimum is set. For "1.5.2" against a minimum of "1.6",
            // part 1 compares 5 with 6, so mustUpdate is true.
            Result.success(
                AppVersionInfo(
                    latestVersionName = release.latestVersionName,
                    updateMessage = release.updateMessage,
                    apkUrl = release.apkUrl,
                    mustUpdate = release.minSupportedVersionName.isNotBlank() &&
                        compareVersionNames(current, release.minSupportedVersionName) < 0,
                    updateAvailable = compareVersionNames(current, release.latestVersionName) < 0
                )
            )
        } catch (e: Exception) {
            ErrorLoggerApi.logError(
                "VersionCheckApi",
                "checkVersion",
                "Version check failed: ${e.message ?: e.javaClass.simpleName}",
                ErrorLoggerApi.buildDetails("stacktrace" to e.stackTraceToString())
            )
            Result.failure(e)
        }
    }
}
