package com.example.dialatripdriver

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import stubs.BackendStandIn

/** Sets up a test's data through the stand-in's own REST endpoint, as another app would. */
fun BackendStandIn.insert(table: String, rowJson: String) {
    val request = HttpRequest.newBuilder(URI("$url/rest/v1/$table"))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(rowJson))
        .build()
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    check(response.statusCode() in 200..299) { response.body() }
}

/** Changes rows through the stand-in's REST endpoint, as the passenger's app or an admin would. */
fun BackendStandIn.update(table: String, filter: String, changesJson: String) {
    val request = HttpRequest.newBuilder(URI("$url/rest/v1/$table?$filter"))
        .header("Content-Type", "application/json")
        .method("PATCH", HttpRequest.BodyPublishers.ofString(changesJson))
        .build()
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    check(response.statusCode() in 200..299) { response.body() }
}

/** Signs a new account up and in through AuthApi, saving the session as the app does. */
suspend fun signUpAndSignIn(context: android.content.Context, email: String, password: String = "secret123"): String {
    AuthApi.register(email, password).getOrThrow()
    val login = AuthApi.login(email, password).getOrThrow()
    SessionManager.saveLoginSession(context, login.accessToken!!, login.refreshToken!!, login.user!!.id!!, email)
    return login.user!!.id!!
}

/** A signed-in driver with a verified profile row, as after registration and an admin's review. */
suspend fun signedInDriver(
    context: android.content.Context,
    standIn: BackendStandIn,
    email: String,
    extraProfileJson: String = ""
): String {
    val id = signUpAndSignIn(context, email)
    standIn.insert(
        "driver_profiles",
        """{"id":"$id","email":"$email","full_name":"Thandi Mokoena","phone":"0820000000","is_verified_driver":true,
           "background_check_status":"approved"$extraProfileJson}"""
    )
    return id
}
