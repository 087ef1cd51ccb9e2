/*
 * Starts the driver app. It runs configureOsmDroidForDialATrip, loads the saved session, then
 * draws the themed UI with the screen navigation inside DriverVersionGate's content. The session
 * must be read before setContent, because the start destination is chosen from SessionManager's
 * fields when the navigation graph is first built. Screens receive the navController and move
 * between the six routes by name.
 */
package com.example.dialatripdriver

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.dialatripdriver.sceens.DriverHomeScreen
import com.example.dialatripdriver.sceens.DriverWelcomeScreen
import com.example.dialatripdriver.sceens.LoginScreen
import com.example.dialatripdriver.sceens.MyTripsScreen
import com.example.dialatripdriver.sceens.ProfileScreen
import com.example.dialatripdriver.sceens.RegisterScreen
import com.example.dialatripdriver.ui.theme.DialATripDriverTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureOsmDroidForDialATrip()
        // Fills SessionManager's fields from disk; without this userId and refreshToken would be
        // blank here and every start would open on login.
        SessionManager.loadSession(this)
        setContent {
            DialATripDriverTheme {
                // The surface gives every screen the theme's background and readable text colour.
                Surface(modifier = Modifier.fillMaxSize()) {
                    DriverVersionGate {
                        val navController = rememberNavController()
                        // A saved session opens straight on the home screen.
                        val hasSession = SessionManager.userId.isNotBlank() && SessionManager.refreshToken.isNotBlank()
                        // startDestination only applies when the graph is first built; signing in
                        // or out later moves between routes through navController, not through
                        // this check.
                        NavHost(navController = navController, startDestination = if (hasSession) "home" else "login") {
                            composable("login") { LoginScreen(navController) }
                            composable("home") { DriverHomeScreen(navController) }
                            composable("welcome") { DriverWelcomeScreen(navController) }
                            composable("register") { RegisterScreen(navController) }
                            composable("my_trips") { MyTripsScreen(navController) }
                            composable("profile") { ProfileScreen(navController) }
                        }
                    }
                }
            }
        }
    }
}
