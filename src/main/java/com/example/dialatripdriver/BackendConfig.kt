package com.example.dialatripdriver

/**
 * Where the backend and the route service live. Each defaults to the host the code names; the
 * system properties below point it elsewhere (the stand-in server in stubs/ for runs and tests).
 */
object BackendConfig {
    val supabaseUrl: String
        get() = System.getProperty("dialatrip.backend.url") ?: "https://project-ref.supabase.example"

    val osrmUrl: String
        get() = System.getProperty("dialatrip.osrm.url") ?: "https://router.project-osrm.org"
}
