/*
 * Sets up the osmdroid map library's cache folders and user agent, and clears the tile cache once
 * per device. It also holds the driver UI behind a remote version check. DriverVersionGate starts
 * in a checking state and calls VersionCheckApi.checkVersion once. It maps the result to one of
 * four outcomes: a loading screen, a blocking update screen, the app with a dismissible reminder
 * dialog on top, or the plain app. A failed check yields Ready, so network errors do not block the
 * driver. Both update surfaces open the update link with an ACTION_VIEW intent and show a toast if
 * launching it throws.
 */
package com.example.dialatripdriver

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dialatripdriver.ui.theme.BlueGlow
import java.io.File
import org.osmdroid.config.Configuration

/**
 * Private SharedPreferences file that only records whether the one-time tile cache reset has
 * already run.
 */
private const val OSM_TILE_CACHE_RESET_PREFS = "dialatrip_osm_tile_cache_reset"

private const val OSM_TILE_CACHE_RESET_LAST_VERSION_KEY = "last_reset_version_code"

/**
 * The reset runs while the stored value is below this threshold. Example: a fresh install reads
 * the default 0, and 0 < 8 triggers the reset, which then stores 8 so later launches skip it.
 * Raising the constant to 9 would make every device reset once more.
 */
private const val OSM_TILE_CACHE_RESET_REQUIRED_VERSION_CODE = 8

/**
 * Points osmdroid's process-wide Configuration at folders under the app's cacheDir, then runs the
 * one-time reset. The system may clear cacheDir under storage pressure, in which case tiles are
 * simply downloaded again.
 */
fun ComponentActivity.configureOsmDroidForDialATrip() {
    val basePath = File(cacheDir, "osmdroid")
    val tileCache = File(basePath, "tiles")

    Configuration.getInstance().apply {
        osmdroidBasePath = basePath
        osmdroidTileCache = tileCache

        // Gives tile requests a user agent that identifies this app rather than a generic default.
        userAgentValue =
            "Dial-A-Trip-Driver/1.5.2 (support@driver-app.example; https://driver-app.example)"
    }

    // Runs after the paths are assigned, so the folders it recreates are the ones osmdroid was
    // just told to use.
    resetOsmTileCacheOnce(basePath, tileCache)
}

/**
 * Deletes and recreates the osmdroid folders unless the preferences show the reset already
 * happened at or above the required threshold.
 */
private fun ComponentActivity.resetOsmTileCacheOnce(
    basePath: File,
    tileCache: File
) {
    val prefs = getSharedPreferences(OSM_TILE_CACHE_RESET_PREFS, Context.MODE_PRIVATE)
    // A missing key reads as 0, which is treated as never reset.
    val lastResetVersionCode = prefs.getInt(OSM_TILE_CACHE_RESET_LAST_VERSION_KEY, 0)
    if (lastResetVersionCode >= OSM_TILE_CACHE_RESET_REQUIRED_VERSION_CODE) return

    // runCatching swallows any exception from file operations. Because the marker below is written
    // regardless, a failed cleanup is not retried on a later launch.
    runCatching {
        tileCache.deleteRecursively()
        basePath.deleteRecursively()
        // The base folder is recreated before its tiles subfolder, so both exist and are empty
        // when the map starts.
        basePath.mkdirs()
        tileCache.mkdirs()
    }

    // apply() saves asynchronously. The marker is stored whether or not the deletion succeeded.
    prefs.edit()
        .putInt(OSM_TILE_CACHE_RESET_LAST_VERSION_KEY, OSM_TILE_CACHE_RESET_REQUIRED_VERSION_CODE)
        .apply()
}

/**
 * Decides whether the driver sees the app, a dismissible update reminder over the app, or a
 * blocking update screen. onAppReady is composed only in the SoftUpdate and Ready states.
 */
@Composable
fun DriverVersionGate(onAppReady: @Composable () -> Unit) {
    // Plain remember does not survive activity recreation, so a recreated activity starts again at
    // Checking and repeats the version check.
    val gateState = remember { mutableStateOf<DriverVersionGateState>(DriverVersionGateState.Checking) }
    val showSoftUpdateDialog = remember { mutableStateOf(true) }

    // The Unit key makes the check run once per entry into composition. It is cancelled if the
    // gate leaves composition before the call returns.
    LaunchedEffect(Unit) {
        // getOrNull turns a failed check into null, and null matches neither branch below, so it
        // ends in Ready.
        val result = VersionCheckApi.checkVersion().getOrNull()

        // mustUpdate is tested first, so a response with both flags true shows the blocking screen
        // rather than the reminder.
        gateState.value = when {
            result?.mustUpdate == true -> DriverVersionGateState.UpdateRequired(result)
            result?.updateAvailable == true -> DriverVersionGateState.SoftUpdate(result)
            else -> DriverVersionGateState.Ready
        }
        // Re-arms the reminder each time a check completes, so a soft update always shows the
        // dialog once per check.
        showSoftUpdateDialog.value = true
    }

    when (val state = gateState.value) {
        DriverVersionGateState.Checking -> DriverUpdateCheckingScreen()

        is DriverVersionGateState.UpdateRequired -> DriverForceUpdateScreen(state.versionInfo)

        is DriverVersionGateState.SoftUpdate -> {
            // Box layers the dialog over the running app, which stays composed and usable
            // underneath.
            Box(modifier = Modifier.fillMaxSize()) {
                onAppReady()
                if (showSoftUpdateDialog.value) {
                    DriverSoftUpdateDialog(
                        info = state.versionInfo,
                        onLater = {
                            // Keep asking every time the driver opens the app.
                            // This is a reminder only; the app can still be used.
                            showSoftUpdateDialog.value = false
                        }
                    )
                }
            }
        }

        DriverVersionGateState.Ready -> onAppReady()
    }
}

@Composable
private fun DriverUpdateCheckingScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070B12)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(44.dp),
                color = BlueGlow
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Checking driver app version...",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun DriverSoftUpdateDialog(
    info: VersionCheckApi.AppVersionInfo,
    onLater: () -> Unit
) {
    // The composition's context is used both to launch the update link and to show the failure
    // toast.
    val context = androidx.compose.ui.platform.LocalContext.current

    // Back presses and outside taps go to onLater, so they behave the same as "Remind me later".
    AlertDialog(
        onDismissRequest = onLater,
        title = {
            Text(
                text = "Driver App Update Available",
                fontWeight = FontWeight.ExtraBold
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "Current: v${VersionInfo.VERSION_NAME}  •  Available: v${info.latestVersionName}",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // A blank or whitespace-only server message falls back to the generic text.
                Text(
                    text = info.updateMessage.trim().ifBlank {
                        "A new Dial-A-Trip Driver update is available."
                    }
                )
                Text(
                    text = "You can continue for now, but this reminder will show again each time you open the app until you update.",
                    fontSize = 12.sp
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    try {
                        // A malformed link or a device with no app to handle it throws, and the
                        // catch turns that into a toast. The dialog stays open because onLater is
                        // not called here.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                        )
                    } catch (_: Exception) {
                        Toast.makeText(
                            context,
                            "Could not open update link",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            ) {
                Text(text = "UPDATE NOW", fontWeight = FontWeight.ExtraBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onLater) {
                Text(text = "Remind me later", fontWeight = FontWeight.Bold)
            }
        }
    )
}

/**
 * Full-screen block with no dismiss or back path. The only action offered is opening the update
 * link; onAppReady is never composed in this state.
 */
@Composable
private fun DriverForceUpdateScreen(info: VersionCheckApi.AppVersionInfo) {
    val context = androidx.compose.ui.platform.LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070B12))
            .padding(18.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, BlueGlow.copy(alpha = 0.72f), RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF101722))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .background(Color(0x223AA0FF), CircleShape)
                        .border(1.dp, BlueGlow, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "↓",
                        color = BlueGlow,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                }

                Text(
                    text = "Driver App Update Required",
                    color = Color.White,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )

                Text(
                    text = "Current: v${VersionInfo.VERSION_NAME}  •  Required: v${info.latestVersionName}",
                    color = Color(0xFFB9C7D8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )

                Text(
                    text = info.updateMessage.trim().ifBlank {
                        "A new Dial-A-Trip Driver update is required before continuing."
                    },
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )

                // After the driver returns from the link the screen remains, because the gate only
                // re-checks when it is composed anew.
                Button(
                    onClick = {
                        try {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                            )
                        } catch (_: Exception) {
                            Toast.makeText(
                                context,
                                "Could not open update link",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BlueGlow,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                ) {
                    Text(
                        text = "UPDATE APP",
                        fontWeight = FontWeight.ExtraBold
                    )
                }

                Text(
                    text = "This update is required before you can continue using the Driver App.",
                    color = Color(0xFFB9C7D8),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 15.sp
                )
            }
        }
    }
}
