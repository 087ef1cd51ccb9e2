/*
 * Shows a full-screen CameraX preview with a dimmed guide overlay and a shutter button, and
 * returns the Uri of the saved photo through onCaptured. The flow runs from the permission check,
 * to binding preview and capture to the lifecycle once the camera provider is ready, to a tap that
 * calls takePicture. The result is written to MediaStore under Pictures/DialATrip, and the
 * callback moves back into the composition's coroutine scope. There, only DRIVER_PROFILE shots are
 * reoriented and center-cropped to a 3:4 portrait JPEG in the cache directory before the Uri is
 * handed on.
 */
package com.example.dialatripdriver.sceens

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * Semi-transparent black for the area outside the guide frame, plus the blue and white used for
 * the frame outline, shutter button and text.
 */
private val CaptureDark = Color(0xCC000000)
private val CaptureBlue = Color(0xFF3AA0FF)
private val CaptureWhite = Color(0xFFFFFFFF)

/**
 * Owns the camera lifecycle for one capture. imageCapture, isCapturing and the executor are
 * remembered for as long as the screen stays in composition. The guide type chooses the lens, the
 * overlay shape, the file prefix and whether the photo is cropped.
 */
@Composable
fun CameraCaptureScreen(
    guideType: CaptureGuideType,
    title: String,
    instruction: String,
    onBack: () -> Unit,
    onCaptured: (Uri) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Starts from the current grant, so a granted permission shows the preview on the first frame.
    // The launcher result updates it later, which switches between the preview branch and the
    // fallback text.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // Stays null until the provider listener below has built the use case. A shutter tap before
    // that returns without doing anything.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var isCapturing by remember { mutableStateOf(false) }

    // Receives the takePicture save callbacks. It is shut down when the screen leaves composition,
    // in the DisposableEffect below.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        hasCameraPermission = it
    }

    DisposableEffect(Unit) {
        onDispose {
            cameraExecutor.shutdown()
        }
    }

    // Keyed on Unit, so the permission request is made once when the screen enters composition.
    // After a denial the fallback text stays, because nothing in this screen asks again.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        if (hasCameraPermission) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { factoryContext ->
                    val previewView = PreviewView(factoryContext)
                    val cameraProviderFuture = ProcessCameraProvider.getInstance(factoryContext)

                    cameraProviderFuture.addListener(
                        {
                            // get() does not block here, because the listener only runs once the
                            // future has completed, and it runs on the main executor passed below.
                            val cameraProvider = cameraProviderFuture.get()
                            val preview = Preview.Builder().build().also {
                                it.setSurfaceProvider(previewView.surfaceProvider)
                            }
                            val newImageCapture = ImageCapture.Builder()
                                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                                .build()

                            // Published into Compose state before binding, so the shutter button's
                            // onClick can read the same instance that gets bound.
                            imageCapture = newImageCapture

                            // Only the profile photo uses the front lens; every other guide type
                            // uses the back lens.
                            val selector = if (guideType == CaptureGuideType.DRIVER_PROFILE) {
                                CameraSelector.DEFAULT_FRONT_CAMERA
                            } else {
                                CameraSelector.DEFAULT_BACK_CAMERA
                            }

                            try {
                                // Clears any use cases already bound on the process-wide provider,
                                // so that binding the preview and capture pair to the chosen lens
                                // does not clash with an earlier binding.
                                cameraProvider.unbindAll()
                                cameraProvider.bindToLifecycle(
                                    lifecycleOwner,
                                    selector,
                                    preview,
                                    newImageCapture
                                )
                            } catch (_: Exception) {
                                // The preview stays empty; the driver is told the camera did not start
                                Toast.makeText(factoryContext, "Camera could not start", Toast.LENGTH_LONG).show()
                            }
                        },
                        ContextCompat.getMainExecutor(factoryContext)
                    )

                    previewView
                }
            )

            CaptureGuideOverlay(
                guideType = guideType,
                title = title,
                instruction = instruction
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilledIconButton(
                    onClick = onBack,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = Color(0xCC111827),
                        contentColor = CaptureWhite
                    )
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(bottom = 28.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                // Ignores taps until the camera is bound and while a capture is still pending, so
                // only one takePicture is in flight at a time. The flag is cleared in both
                // callbacks.
                FilledIconButton(
                    onClick = {
                        val capture = imageCapture ?: return@FilledIconButton
                        if (isCapturing) return@FilledIconButton
                        isCapturing = true
                        val outputOptions = createImageOutputOptions(context, guideType)

                        capture.takePicture(
                            outputOptions,
                            cameraExecutor,
                            object : ImageCapture.OnImageSavedCallback {
                                // Save callbacks arrive on cameraExecutor, not the main thread, so
                                // state changes are launched on the composition's scope. On error
                                // the spinner simply returns to the camera icon and no message is
                                // shown.
                                override fun onError(exception: ImageCaptureException) {
                                    scope.launch {
                                        isCapturing = false
                                    }
                                }

                                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                    // With content-resolver output options this is the MediaStore
                                    // Uri of the new image. If it is null, the spinner stops and
                                    // onCaptured is not called.
                                    val savedUri = outputFileResults.savedUri
                                    scope.launch {
                                        isCapturing = false
                                        if (savedUri != null) {
                                            val finalUri = when (guideType) {
                                                // The crop runs inside this coroutine, before
                                                // onCaptured. Other guide types pass the MediaStore
                                                // Uri through unchanged.
                                                CaptureGuideType.DRIVER_PROFILE -> cropTo3by4Portrait(context, savedUri)
                                                else -> savedUri
                                            }
                                            onCaptured(finalUri)
                                        }
                                    }
                                }
                            }
                        )
                    },
                    modifier = Modifier.size(74.dp),
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = CaptureBlue,
                        contentColor = CaptureWhite
                    )
                ) {
                    // The spinner replaces the icon for exactly as long as isCapturing is true.
                    if (isCapturing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = CaptureWhite,
                            strokeWidth = 3.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.CameraAlt,
                            contentDescription = "Capture",
                            modifier = Modifier.size(34.dp)
                        )
                    }
                }
            }
        } else {
            // Shown whenever the permission is not granted. No camera is bound in this branch.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Camera permission is required",
                    color = CaptureWhite,
                    fontSize = 20.sp
                )
                Text(
                    text = "Please allow camera access to continue verification.",
                    color = Color.LightGray,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 10.dp)
                )
            }
        }
    }
}

/**
 * Draws a dark scrim with a transparent window shaped for the guide type, a dashed blue outline
 * around that window, and the title and instruction text near the top.
 */
@Composable
private fun CaptureGuideOverlay(
    guideType: CaptureGuideType,
    title: String,
    instruction: String
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // An alpha below 1 renders the canvas into its own offscreen layer. BlendMode.Clear then
        // erases only this layer's dark fill, so the camera preview underneath shows through the
        // window instead of black.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(alpha = 0.99f)
        ) {
            // Covers the whole canvas first; the window is cut out of this fill afterwards.
            drawRect(color = CaptureDark)

            val w = size.width
            val h = size.height

            val frameW: Float
            val frameH: Float
            val left: Float
            val top: Float
            // Every frame is centered horizontally. Its width is a fraction of the canvas width,
            // its height is derived from that width, and its top is a fraction of the height. For
            // example, on a 1080 x 2400 canvas, ID_CARD gives frameW 885.6, frameH 549.1, left
            // 97.2 and top 672. GREEN_BOOK gives frameW 756, frameH 1096.2 and top 432.
            when (guideType) {
                CaptureGuideType.ID_CARD, CaptureGuideType.DRIVER_LICENSE -> {
                    frameW = w * 0.82f
                    frameH = frameW * 0.62f
                    left = (w - frameW) / 2f
                    top = h * 0.28f
                }

                CaptureGuideType.GREEN_BOOK -> {
                    frameW = w * 0.70f
                    frameH = frameW * 1.45f
                    left = (w - frameW) / 2f
                    top = h * 0.18f
                }

                CaptureGuideType.LICENSE_DISC -> {
                    frameW = w * 0.78f
                    frameH = frameW
                    left = (w - frameW) / 2f
                    top = h * 0.20f
                }

                CaptureGuideType.VEHICLE_FRONT_LEFT -> {
                    frameW = w * 0.88f
                    frameH = frameW * 0.75f
                    left = (w - frameW) / 2f
                    top = h * 0.26f
                }

                CaptureGuideType.DRIVER_PROFILE -> {
                    frameW = w * 0.70f
                    frameH = frameW * 1.05f
                    left = (w - frameW) / 2f
                    top = h * 0.22f
                }
            }

            // LICENSE_DISC has a square frame, so the circle is inscribed in it. On a 1080 x 2400
            // canvas that gives radius 421.2 and center (540, 901.2), with the top at 480.
            if (guideType == CaptureGuideType.LICENSE_DISC) {
                val radius = frameW / 2f
                val center = Offset(left + radius, top + radius)

                // Clear wipes the scrim pixels inside the circle; the next call strokes the
                // outline on the same circle.
                drawCircle(
                    color = Color.Transparent,
                    radius = radius,
                    center = center,
                    blendMode = BlendMode.Clear
                )

                // The stroke width scales with density, but the dash intervals of 20 on and 12 off
                // are in raw pixels.
                drawCircle(
                    color = CaptureBlue,
                    radius = radius,
                    center = center,
                    style = Stroke(
                        width = 6.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(20f, 12f), 0f)
                    )
                )
            } else {
                // Same cut-then-outline pair as the disc, using a rounded rectangle with a fixed
                // 28 px corner radius.
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = Offset(left, top),
                    size = Size(frameW, frameH),
                    cornerRadius = CornerRadius(28f, 28f),
                    blendMode = BlendMode.Clear
                )

                drawRoundRect(
                    color = CaptureBlue,
                    topLeft = Offset(left, top),
                    size = Size(frameW, frameH),
                    cornerRadius = CornerRadius(28f, 28f),
                    style = Stroke(
                        width = 6.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(20f, 12f), 0f)
                    )
                )
            }
        }

        // Laid over the canvas below the status bar, independent of the frame position. The
        // instruction gets its own dark rounded backing so it stays readable over the preview.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = 70.dp, start = 22.dp, end = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = CaptureWhite,
                fontSize = 22.sp
            )
            Text(
                text = instruction,
                color = Color(0xFFE5E7EB),
                fontSize = 14.sp,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .background(Color(0xAA111827), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
    }
}

/**
 * Builds MediaStore output options, so CameraX inserts the JPEG itself and reports its content Uri
 * in OutputFileResults.
 */
private fun createImageOutputOptions(
    context: Context,
    guideType: CaptureGuideType
): ImageCapture.OutputFileOptions {
    // The prefix only labels the file name; capture behavior does not depend on it.
    val prefix = when (guideType) {
        CaptureGuideType.ID_CARD -> "dialatrip_id"
        CaptureGuideType.GREEN_BOOK -> "dialatrip_green_book"
        CaptureGuideType.DRIVER_LICENSE -> "dialatrip_driver_license"
        CaptureGuideType.LICENSE_DISC -> "dialatrip_license_disc"
        CaptureGuideType.VEHICLE_FRONT_LEFT -> "dialatrip_vehicle"
        CaptureGuideType.DRIVER_PROFILE -> "dialatrip_driver_profile"
    }

    // Resolution is one second, so two shots in the same second get the same display name.
    // Locale.US keeps the digits ASCII whatever the device locale is.
    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis())
    val fileName = "${prefix}_$timestamp.jpg"
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        // MediaStore places the entry under Pictures/DialATrip on shared storage rather than in
        // app-private space.
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/DialATrip")
    }

    return ImageCapture.OutputFileOptions.Builder(
        context.contentResolver,
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        values
    ).build()
}

/**
 * Produces an upright 3:4 portrait JPEG in the cache directory from a saved photo and returns a
 * file Uri to it. The original MediaStore image is left in place. If the image cannot be opened or
 * decoded, the source Uri is returned unchanged.
 */
private fun cropTo3by4Portrait(context: Context, sourceUri: Uri): Uri {
    // The stream is consumed by decoding, so the EXIF orientation is read from a second stream
    // opened on the same Uri.
    val source = context.contentResolver.openInputStream(sourceUri)?.use { input ->
        BitmapFactory.decodeStream(input)
    } ?: return sourceUri

    // Read EXIF orientation directly from the source URI stream
    val exifOrientation = context.contentResolver.openInputStream(sourceUri)?.use { input ->
        ExifInterface(input).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
    } ?: ExifInterface.ORIENTATION_NORMAL

    // Turns the EXIF tag into a matrix. An absent tag or any unlisted value leaves it as identity,
    // and the pixels are then used as stored.
    val rotationMatrix = Matrix()
    when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> rotationMatrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> rotationMatrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> rotationMatrix.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> rotationMatrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> rotationMatrix.postScale(1f, -1f)
        // TRANSPOSE is applied as a 90-degree rotation followed by a horizontal mirror, and
        // TRANSVERSE as 270 degrees followed by the same mirror.
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            rotationMatrix.postRotate(90f)
            rotationMatrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            rotationMatrix.postRotate(270f)
            rotationMatrix.postScale(-1f, 1f)
        }
    }

    // A new bitmap is created only when the matrix changes something. The filter flag smooths the
    // resampling.
    val oriented = if (!rotationMatrix.isIdentity) {
        Bitmap.createBitmap(source, 0, 0, source.width, source.height, rotationMatrix, true)
    } else {
        source
    }

    // Ensure landscape source is rotated to portrait before 3:4 crop
    val rotated = if (oriented.width > oriented.height) {
        // Any image still wider than tall is turned 90 degrees clockwise, so the crop always
        // starts from portrait. For example, 4000 x 3000 becomes 3000 x 4000.
        val m = Matrix().apply { postRotate(90f) }
        Bitmap.createBitmap(oriented, 0, 0, oriented.width, oriented.height, m, true)
    } else {
        oriented
    }

    val targetRatio = 3f / 4f
    val currentRatio = rotated.width.toFloat() / rotated.height.toFloat()

    // Trims the excess dimension equally from both sides. For 900 x 1000 (ratio 0.9), the width is
    // cut to 750 with offsetX 75. For 1080 x 1920 (ratio 0.5625), the height is cut to 1440 with
    // offsetY 240. A ratio of exactly 0.75 passes through unchanged.
    val cropped = if (currentRatio > targetRatio) {
        val targetWidth = (rotated.height * targetRatio).toInt()
        val offsetX = (rotated.width - targetWidth) / 2
        Bitmap.createBitmap(rotated, offsetX, 0, targetWidth, rotated.height)
    } else if (currentRatio < targetRatio) {
        val targetHeight = (rotated.width / targetRatio).toInt()
        val offsetY = (rotated.height - targetHeight) / 2
        Bitmap.createBitmap(rotated, 0, offsetY, rotated.width, targetHeight)
    } else {
        rotated
    }

    // The name is unique per millisecond. The written JPEG carries no EXIF data, so the
    // orientation is baked into the pixels at quality 90.
    val output = File(context.cacheDir, "dialatrip_profile_${System.currentTimeMillis()}.jpg")
    FileOutputStream(output).use { fos ->
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, fos)
    }

    return Uri.fromFile(output)
}
