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

/** Signs a new account up and in through AuthApi, saving the session as the app does. */
suspend fun signUpAndSignIn(context: android.content.Context, email: String, password: String = "secret123"): String {
    AuthApi.register(email, password).getOrThrow()
    val login = AuthApi.login(email, password).getOrThrow()
    SessionManager.saveLoginSession(context, login.accessToken!!, login.refreshToken!!, login.user!!.id!!, email)
    return login.user!!.id!!
}
