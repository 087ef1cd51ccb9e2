/*
 * Renders Help & Support as one scrolling column of help sections, followed by WhatsApp and My
 * Trips buttons. On entry the screen fetches the platform configuration once and keeps only the
 * support WhatsApp number. The WhatsApp button is enabled only while that number is non-blank.
 * Both the system back gesture and the back icon call onBack. HelpTitle and HelpBody are the
 * shared heading and body text styles.
 */
package com.example.dialatripdriver.sceens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.dialatripdriver.TripsApi

@Composable
internal fun HelpTitle(title: String) {
    Text(title, color = DriverWhite, fontWeight = FontWeight.Bold, fontSize = 15.sp)
}

@Composable
internal fun HelpBody(text: String) {
    Text(text, color = DriverMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
}

/** Help & Support: the help sections, WhatsApp support and the way to My Trips. */
@Composable
fun ContactScreen(navController: NavController, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // Starts empty, so the WhatsApp button stays disabled until a number loads. A failed fetch
    // leaves it empty.
    val supportWhatsapp = remember { mutableStateOf("") }
    // Keyed on Unit, the fetch runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A null number becomes an empty string, which keeps the button disabled.
        TripsApi.getPlatformPaymentConfig().onSuccess { supportWhatsapp.value = it.supportWhatsappNumber.orEmpty() }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070B12))
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        IconButton(onClick = onBack, content = ComposableSingletonsContactScreen.backIcon)
        Text("Help & Support", color = DriverWhite, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
        // Each help section is a composable lambda invoked with this Column's scope as its
        // receiver.
        ComposableSingletonsContactScreen.serviceAvailabilityHelp(this)
        ComposableSingletonsContactScreen.safetyAndVerificationHelp(this)
        ComposableSingletonsContactScreen.privacyRequestsHelp(this)
        ComposableSingletonsContactScreen.emergencyAssistanceHelp(this)
        // A new OpenWhatsAppAction is built on each recomposition with the current number. enabled
        // stops it from firing while the number is blank.
        Button(
            onClick = OpenWhatsAppAction(supportWhatsapp.value, context),
            enabled = supportWhatsapp.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("WhatsApp Support") }
        // The "my_trips" route must be registered in the navigation graph, or navigate throws.
        OutlinedButton(
            onClick = { navController.navigate("my_trips") },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsContactScreen.openMyTripsLabel
        )
    }
}
