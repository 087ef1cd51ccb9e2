/*
 * Prepares driver verification photos and stores them and driver profiles in a Supabase backend
 * over HTTP. A photo is decoded from a content URI, turned or mirrored to match its EXIF
 * orientation, scaled down to a long-edge limit set by its folder, and re-encoded as JPEG. It is
 * then posted to a bucket chosen by folder, under one fixed object name per user. Profile saving
 * and loading use the driver_profiles REST endpoint. Every request goes through
 * executeAuthenticated, which turns a 2xx body into a success Result and turns any other status or
 * exception into a logged failure Result.
 */
package com.example.dialatripdriver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * API client for driver verification image uploads (Supabase Storage) and
 * driver profiles.
 */
object DriverVerificationApi {

    /**
     * uploadImage sends the id, driver_license, license_disc and operating_license folders to this
     * bucket.
     */
    private const val PRIVATE_BUCKET = "driver-verification"
    /**
     * All other folders, including unknown ones, go here, and toPublicUrl builds read URLs only
     * for this bucket.
     */
    private const val PUBLIC_BUCKET = "driver-public"

    /**
     * One client on the Android engine, shared by the upload, upsert and lookup requests below.
     */
    internal val client = HttpClient(Android)

    /**
     * ignoreUnknownKeys lets decoding skip response fields that the target class does not declare,
     * instead of throwing.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    // ── Public-facing storage URLs ──
    /** Public Supabase Storage object URL for [path] in the public bucket, or null if [path] is blank. */
    internal fun toPublicUrl(path: String?): String? =
        path?.takeIf { it.isNotBlank() }?.let {
            "https://project-ref.supabase.example/storage/v1/object/public/$PUBLIC_BUCKET/$it"
        }

    // ── Image compression ──
    /** Decodes the image at [uri], honouring EXIF orientation. */
    private fun loadBitmapCorrectOrientation(context: Context, uri: Uri): Bitmap {
        // The stream is opened twice because decodeStream consumes it, and the EXIF reader below
        // needs to start again from the first byte. A null stream or an undecodable image throws
        // here, and uploadImage catches and logs that.
        val source = context.contentResolver.openInputStream(uri)?.use { ins ->
            BitmapFactory.decodeStream(ins)
        } ?: throw IllegalStateException("Unable to decode image")

        // If the second open yields no stream, ORIENTATION_NORMAL is used, so the bitmap is kept
        // exactly as decoded.
        val orientation = context.contentResolver.openInputStream(uri)?.use { ins ->
            androidx.exifinterface.media.ExifInterface(ins)
                .getAttributeInt(
                    androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL,
                )
        } ?: androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL

        val matrix = Matrix()
        // Values not listed here, such as NORMAL or UNDEFINED, leave the matrix as identity.
        when (orientation) {
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // The post* calls apply in the order they are made, so transpose is a 90° turn
            // followed by a horizontal mirror, and transverse is a 270° turn followed by the same
            // mirror.
            androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
        }

        // Identity means no transform is needed, so the decoded bitmap is returned without a copy.
        return if (matrix.isIdentity) {
            source
        } else {
            // A 90° or 270° turn swaps the dimensions, so 4000x3000 becomes 3000x4000.
            // createBitmap may return the same instance, so the source is recycled only when a new
            // bitmap came back; otherwise the result itself would be destroyed.
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).also { rotated ->
                if (rotated != source) source.recycle()
            }
        }
    }

    /** Scales down [source] so its longest edge is at most [maxLongEdge] px, preserving aspect ratio. */
    private fun resizeBitmapPreservingAspect(source: Bitmap, maxLongEdge: Int): Bitmap {
        val width = source.width
        val height = source.height
        val longEdge = maxOf(width, height)
        // Images are never enlarged. One already within the limit is returned as the same
        // instance, so the caller's recycle covers it.
        if (longEdge <= maxLongEdge) return source

        // Example: 4000x3000 with a limit of 1600 gives a scale of 0.4 and an output of 1600x1200.
        val scale = maxLongEdge.toFloat() / longEdge.toFloat()
        // toInt truncates, and the floor of 1 keeps a very thin image from reaching zero size:
        // 4000x1 scaled by 0.4 would give a height of 0, which becomes 1.
        val newWidth = (width * scale).toInt().coerceAtLeast(1)
        val newHeight = (height * scale).toInt().coerceAtLeast(1)
        // As with rotation, the source is recycled only if scaling produced a different bitmap.
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true).also { scaled ->
            if (scaled != source) source.recycle()
        }
    }

    /** Reads [uri], applies EXIF orientation, downsizes per [folder], and re-encodes as JPEG. */
    internal fun buildCompressedUploadBytes(context: Context, uri: Uri, folder: String): ByteArray {
        // Throws if the image cannot be read or decoded, and the caller turns that into a failure
        // Result.
        val rawBitmap = loadBitmapCorrectOrientation(context, uri)

        // Document scans get 1600 px, vehicle photos 1800, profile photos 1200, and any other
        // folder 1400.
        val maxLongEdge = when (folder) {
            "id",
            "driver_license",
            "license_disc",
            "operating_license" -> 1_600
            "vehicle" -> 1_800
            "profile" -> 1_200
            else -> 1_400
        }

        // Profile photos are encoded at quality 85, and every other folder at 88.
        val jpegQuality = if (folder == "profile") 85 else 88
        val resized = resizeBitmapPreservingAspect(rawBitmap, maxLongEdge)
        // The bytes are copied out before resized is recycled. rawBitmap is either the same object
        // as resized or was already recycled by the resize step, so a single recycle frees it.
        return ByteArrayOutputStream().use { out ->
            resized.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
            out.toByteArray()
        }.also { resized.recycle() }
    }

    // ── Error logging ────────────────────────────────────────────────────────

    private suspend fun logVerificationFailure(
        actionName: String,
        errorMessage: String,
        statusCode: Int? = null,
        responseBody: String? = null,
        throwable: Throwable? = null,
        folder: String? = null,
        objectPath: String? = null,
        userId: String? = null,
    ) {
        // Each context value is passed under a fixed key, and the exception's class, message and
        // full stack trace are sent as text.
        ErrorLoggerApi.logError(
            screenName = "DriverVerificationApi",
            actionName = actionName,
            errorMessage = errorMessage,
            details = ErrorLoggerApi.buildDetails(
                "user_id" to userId,
                "folder" to folder,
                "object_path" to objectPath,
                "status_code" to statusCode,
                "response_body" to responseBody,
                "exception" to throwable?.javaClass?.simpleName,
                "exception_message" to throwable?.message,
                "stacktrace" to throwable?.stackTraceToString(),
            ),
        )
    }

    // ── Generic authenticated executor ───────────────────────────────────────

    /**
     * Executes [request] with [suppliedAccessToken], decoding the response body via
     * [decodeSuccess] on 2xx, or logging and returning a failure with an
     * [IllegalStateException] built by [failureMessage] on any other status. Any
     * exception is logged via [logVerificationFailure] and returned as a failure [Result].
     */
    private suspend fun <T> executeAuthenticated(
        suppliedAccessToken: String,
        actionName: String,
        request: suspend (accessToken: String) -> HttpResponse,
        decodeSuccess: (body: String) -> T,
        failureMessage: (statusCode: Int, responseBody: String) -> String,
        folder: String? = null,
        objectPath: String? = null,
        userId: String? = null,
    ): Result<T> {
        // Request, body-read and decode errors all land in the catch below, so this function
        // reports failures through its Result and does not throw them.
        return try {
            val response = request(suppliedAccessToken)
            // The body is read before the status check so the same text can feed either the
            // decoder or the error message.
            val body = response.bodyAsText()
            val statusCode = response.status.value
            if (statusCode in 200..299) {
                // If decodeSuccess throws on a 2xx body, for example on malformed JSON, the catch
                // logs it as an exception failure.
                Result.success(decodeSuccess(body))
            } else {
                val errorMessage = failureMessage(statusCode, body)
                logVerificationFailure(
                    actionName = actionName,
                    errorMessage = errorMessage,
                    statusCode = statusCode,
                    responseBody = body,
                    folder = folder,
                    objectPath = objectPath,
                    userId = userId,
                )
                // The exception message carries the status and raw body, for example "Image upload
                // failed (403): {...}".
                Result.failure(IllegalStateException(errorMessage))
            }
        } catch (e: Exception) {
            // Falls back to the exception's class name when it has no message.
            val errorMessage = "$actionName failed: ${e.message ?: e.javaClass.simpleName}"
            logVerificationFailure(
                actionName = actionName,
                errorMessage = errorMessage,
                throwable = e,
                folder = folder,
                objectPath = objectPath,
                userId = userId,
            )
            // The caught exception is returned as it is, not wrapped, so callers can check its
            // type.
            Result.failure(e)
        }
    }

    /**
     * Used for calls whose response body is not needed: decoding ignores the body and yields Unit,
     * and no folder or object path is logged.
     */
    private suspend fun executeAuthenticatedUnit(
        suppliedAccessToken: String,
        actionName: String,
        request: suspend (accessToken: String) -> HttpResponse,
        failureMessage: (statusCode: Int, responseBody: String) -> String,
        userId: String? = null,
    ): Result<Unit> = executeAuthenticated(
        suppliedAccessToken = suppliedAccessToken,
        actionName = actionName,
        request = request,
        decodeSuccess = { },
        failureMessage = failureMessage,
        userId = userId,
    )

    // ── Storage upload (Supabase Storage) ────────────────────────────────────

    /** Compresses [uri] and uploads it to the appropriate bucket for [folder]. */
    suspend fun uploadImage(
        context: Context,
        uri: Uri,
        folder: String,
        userId: String,
        accessToken: String,
    ): Result<String> {
        // Decoding, rotating, scaling and compressing are blocking work, so they run on the IO
        // dispatcher.
        val compressedBytes = try {
            withContext(Dispatchers.IO) {
                buildCompressedUploadBytes(
                    context = context,
                    uri = uri,
                    folder = folder,
                )
            }
        } catch (e: Exception) {
            // Logged with the untrimmed userId, because the trimmed one is computed only after
            // this step.
            val errorMessage = "Driver verification image could not be prepared: ${e.message ?: e.javaClass.simpleName}"
            logVerificationFailure(
                actionName = "uploadImage",
                errorMessage = errorMessage,
                throwable = e,
                folder = folder,
                userId = userId,
            )
            return Result.failure(e)
        }

        // A whitespace-only id counts as missing. The trimmed id is used for the file name and the
        // logs, and the check runs only after the image has been prepared.
        val resolvedUserId = userId.trim()
        if (resolvedUserId.isBlank()) {
            val err = IllegalStateException("Missing user id")
            logVerificationFailure(
                actionName = "uploadImage",
                errorMessage = err.message ?: "Missing user id",
                throwable = err,
                folder = folder,
                userId = userId,
            )
            return Result.failure(err)
        }

        // Each named branch gives the same pattern as the fallback. For example, user "abc" with
        // folder "vehicle" gives "abc_vehicle.jpg" and the object path "vehicle/abc_vehicle.jpg".
        val fileName = when (folder) {
            "profile" -> "${resolvedUserId}_profile.jpg"
            "id" -> "${resolvedUserId}_id.jpg"
            "operating_license" -> "${resolvedUserId}_operating_license.jpg"
            "driver_license" -> "${resolvedUserId}_driver_license.jpg"
            "license_disc" -> "${resolvedUserId}_license_disc.jpg"
            "vehicle" -> "${resolvedUserId}_vehicle.jpg"
            else -> "${resolvedUserId}_$folder.jpg"
        }
        // The path is relative to the bucket, and on success it is the value the Result carries.
        val objectPath = "$folder/$fileName"
        val bucket = when (folder) {
            "operating_license",
            "id",
            "driver_license",
            "license_disc" -> PRIVATE_BUCKET
            else -> PUBLIC_BUCKET
        }

        // The token is passed through the request lambda, so the executor only handles sending the
        // request and judging its outcome.
        return executeAuthenticated(
            suppliedAccessToken = accessToken,
            actionName = "uploadImage",
            request = { token -> uploadImageRequest(bucket, objectPath, compressedBytes, token) },
            decodeSuccess = uploadImageDecoder(objectPath),
            failureMessage = uploadImageFailure,
            folder = folder,
            objectPath = objectPath,
            userId = resolvedUserId,
        )
    }

    // ── Driver profile ───────────────────────────────────────────────────────

    suspend fun upsertDriverProfile(
        profile: DriverProfile,
        accessToken: String,
    ): Result<Unit> = executeAuthenticatedUnit(
        suppliedAccessToken = accessToken,
        actionName = "upsertDriverProfile",
        request = { token -> upsertDriverProfileRequest(profile, token) },
        failureMessage = upsertDriverProfileFailure,
        userId = profile.id,
    )

    /**
     * The email is trimmed and encoded on the IO dispatcher. The Result holds null when no row
     * matches.
     */
    suspend fun getDriverProfile(email: String, accessToken: String): Result<DriverProfile?> {
        val encodedEmail = withContext(Dispatchers.IO) { encodeEmail(email) }
        return executeAuthenticated(
            suppliedAccessToken = accessToken,
            actionName = "getDriverProfile",
            request = { token -> getDriverProfileRequest(encodedEmail, token) },
            decodeSuccess = driverProfileDecoder,
            failureMessage = driverProfileFailure,
        )
    }

    // ── Requests and decoders ────────────────────────────────────────────────

    private suspend fun uploadImageRequest(
        bucket: String,
        objectPath: String,
        bytes: ByteArray,
        accessToken: String,
    ): HttpResponse = client.post("${BackendConfig.supabaseUrl}/storage/v1/object/$bucket/$objectPath") {
        // Sends the caller's access token as a Bearer Authorization header.
        bearerAuth(accessToken)
        // Each user has one fixed object name per folder, so a new capture replaces the old one.
        header("x-upsert", "true")
        // Matches the JPEG format produced by buildCompressedUploadBytes.
        contentType(ContentType.Image.JPEG)
        setBody(bytes)
    }

    /** A stored upload is known by its object path, which the profile keeps as its storage key. */
    private fun uploadImageDecoder(objectPath: String): (String) -> String = { objectPath }

    /**
     * The message includes both the status code and the raw response body.
     */
    private val uploadImageFailure: (Int, String) -> String =
        { statusCode, body -> "Image upload failed ($statusCode): $body" }

    private suspend fun upsertDriverProfileRequest(profile: DriverProfile, accessToken: String): HttpResponse =
        client.post("${BackendConfig.supabaseUrl}/rest/v1/driver_profiles?on_conflict=id") {
            bearerAuth(accessToken)
            // Together with on_conflict=id, this makes PostgREST update the existing row with the
            // same id instead of rejecting a duplicate insert.
            header("Prefer", "resolution=merge-duplicates")
            contentType(ContentType.Application.Json)
            // Encoded with SupabaseRest.json, not this object's json, so that instance's settings
            // decide the field names sent.
            setBody(SupabaseRest.json.encodeToString(DriverProfile.serializer(), profile))
        }

    /**
     * Like the upload message, this keeps the status code and the backend's raw reply.
     */
    private val upsertDriverProfileFailure: (Int, String) -> String =
        { statusCode, body -> "Saving driver profile failed ($statusCode): $body" }

    private fun encodeEmail(email: String): String = URLEncoder.encode(email.trim(), "UTF-8")

    private suspend fun getDriverProfileRequest(encodedEmail: String, accessToken: String): HttpResponse =
        client.get("${BackendConfig.supabaseUrl}/rest/v1/driver_profiles?email=eq.$encodedEmail&select=*") {
            bearerAuth(accessToken)
        }

    /** The backend answers a list of rows; no row means no profile yet. */
    private val driverProfileDecoder: (String) -> DriverProfile? = { body ->
        SupabaseRest.json.decodeFromString(ListSerializer(DriverProfile.serializer()), body).firstOrNull()
    }

    /**
     * Built only for non-2xx replies. An empty list with a 2xx status is a success with null.
     */
    private val driverProfileFailure: (Int, String) -> String =
        { statusCode, body -> "Loading driver profile failed ($statusCode): $body" }
}
