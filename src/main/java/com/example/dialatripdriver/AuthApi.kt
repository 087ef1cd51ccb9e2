/*
 * Builds an email and password JSON body and posts it to the backend's sign-up or password-token
 * endpoint through SupabaseRest.execute. That call returns a Result and logs any failure. Both
 * calls pass a blank access token, so execute adds no bearer header, and they work before any
 * session exists. Only login decodes its answer: the token pair and the user.
 */
package com.example.dialatripdriver

import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Sign-up and password sign-in against the backend's auth endpoints. */
object AuthApi {
    /**
     * Every field is nullable with a default, so a reply that leaves one out still decodes; the
     * shared Json also skips unknown keys.
     */
    @Serializable
    data class AuthUser(val id: String? = null, val email: String? = null)

    /**
     * Keys such as access_token and refresh_token map onto these camelCase fields through the
     * shared snake_case naming strategy.
     */
    @Serializable
    data class LoginResponse(
        val accessToken: String? = null,
        val refreshToken: String? = null,
        val user: AuthUser? = null
    )

    /**
     * buildJsonObject escapes quotes and backslashes in the values, so any password characters
     * give valid JSON.
     */
    private fun credentials(email: String, password: String) = buildJsonObject {
        put("email", email)
        put("password", password)
    }.toString()

    /** Creates the account. The failure carries the server's text, e.g. "User already registered". */
    suspend fun register(email: String, password: String): Result<Unit> = SupabaseRest.execute(
        screenName = "AuthApi",
        actionName = "register",
        method = HttpMethod.Post,
        path = "/auth/v1/signup",
        body = credentials(email, password),
        accessToken = "",
        decode = { }
    )

    /**
     * decode runs only on a 2xx answer; any other status becomes a failure carrying the server's
     * message, logged as AuthApi/login.
     */
    suspend fun login(email: String, password: String): Result<LoginResponse> = SupabaseRest.execute(
        screenName = "AuthApi",
        actionName = "login",
        method = HttpMethod.Post,
        path = "/auth/v1/token?grant_type=password",
        body = credentials(email, password),
        accessToken = "",
        decode = { SupabaseRest.json.decodeFromString(LoginResponse.serializer(), it) }
    )
}
