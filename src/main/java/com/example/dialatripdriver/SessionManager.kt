/*
 * Keeps the session tokens, user id and email in memory for the API objects to read, and mirrors
 * them in a private SharedPreferences file. Only loadSession fills the in-memory fields, so
 * saveLoginSession and clearSession each write the file and then reload to keep memory and file in
 * step. Cached trips and name lists are stored as JSON text and read from the file on each call.
 */
package com.example.dialatripdriver

import android.content.Context

/**
 * The signed-in driver's session and the cached My Trips data, kept in SharedPreferences.
 * [loadSession] reads the saved session into the fields below.
 */
object SessionManager {
    private const val PREFS = "dialatrip_session"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_EMAIL = "user_email"
    private const val KEY_CACHED_TRIPS = "cached_trips_json"
    private const val KEY_CACHED_PASSENGER_NAMES = "cached_passenger_names_json"
    private const val KEY_CACHED_DRIVER_NAMES = "cached_driver_names_json"

    /**
     * These fields are filled only by loadSession. SupabaseRest.execute takes accessToken as its
     * default token at call time and sends no bearer header while it is blank.
     */
    var accessToken: String = ""
    var refreshToken: String = ""
    var userId: String = ""
    var userEmail: String = ""

    /**
     * Going through applicationContext opens the same file whichever Context a caller passes.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * orEmpty turns a missing value into blank text, so after a first install or clearSession
     * every field is blank.
     */
    fun loadSession(context: Context) {
        val prefs = prefs(context)
        accessToken = prefs.getString(KEY_ACCESS_TOKEN, "").orEmpty()
        refreshToken = prefs.getString(KEY_REFRESH_TOKEN, "").orEmpty()
        userId = prefs.getString(KEY_USER_ID, "").orEmpty()
        userEmail = prefs.getString(KEY_USER_EMAIL, "").orEmpty()
    }

    fun saveLoginSession(
        context: Context,
        accessToken: String,
        refreshToken: String,
        userId: String,
        email: String
    ) {
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so the loadSession call right after it reads the new values.
        prefs(context).edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_EMAIL, email)
            .apply()
        loadSession(context)
    }

    fun clearSession(context: Context) {
        // clear removes every key in the file, the cached trips and name lists as well as the
        // session; the reload then blanks all four fields.
        prefs(context).edit().clear().apply()
        loadSession(context)
    }

    /**
     * Each save replaces the earlier text, and the matching getter returns null until a first
     * save.
     */
    fun saveCachedTripsJson(context: Context, json: String) =
        prefs(context).edit().putString(KEY_CACHED_TRIPS, json).apply()

    fun getCachedTripsJson(context: Context): String? = prefs(context).getString(KEY_CACHED_TRIPS, null)

    fun saveCachedPassengerNamesJson(context: Context, json: String) =
        prefs(context).edit().putString(KEY_CACHED_PASSENGER_NAMES, json).apply()

    fun getCachedPassengerNamesJson(context: Context): String? =
        prefs(context).getString(KEY_CACHED_PASSENGER_NAMES, null)

    fun saveCachedDriverNamesJson(context: Context, json: String) =
        prefs(context).edit().putString(KEY_CACHED_DRIVER_NAMES, json).apply()

    fun getCachedDriverNamesJson(context: Context): String? =
        prefs(context).getString(KEY_CACHED_DRIVER_NAMES, null)
}
